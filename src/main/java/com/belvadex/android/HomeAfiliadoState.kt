/*
 * A closed set of three states: loading, loaded AfiliadoData, or error message.
 */
package com.belvadex.android

sealed class HomeAfiliadoState {
    object Loading : HomeAfiliadoState()
    data class Success(val afiliado: AfiliadoData) : HomeAfiliadoState()
    data class Error(val message: String) : HomeAfiliadoState()
}
