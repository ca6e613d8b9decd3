/*
 * Closed set of load outcomes, so a when over it can cover every case without an else branch.
 */
package com.belvadex.android

sealed class SindicatoState {
    object Loading : SindicatoState()
    data class Success(val data: SindicatoData) : SindicatoState()
    data class Error(val message: String) : SindicatoState()
}
