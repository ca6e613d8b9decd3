/*
 * Models the list screen's three states: loading, a loaded list, or an error message.
 */
package com.belvadex.android

sealed class AfiliadosState {
    object Loading : AfiliadosState()
    data class Success(val lista: List<AfiliadoItem>) : AfiliadosState()
    data class Error(val message: String) : AfiliadosState()
}
