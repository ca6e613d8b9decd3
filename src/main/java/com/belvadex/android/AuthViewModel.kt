package com.belvadex.android

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    private val repository = AuthRepository()

    /**
     * Loading is the initial state, the state after logout (so it also means "not signed in") and
     * the state while a sign-in attempt runs.
     */
    private val _authState = MutableStateFlow<AuthResult>(AuthResult.Loading)
    val authState: StateFlow<AuthResult> = _authState

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _authState.value = AuthResult.Loading
            _authState.value = repository.login(email, password)
            _isLoading.value = false
        }
    }

    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            _isLoading.value = true
            _authState.value = AuthResult.Loading
            // A new helper is built on each call from the given context, which the credential
            // prompt is shown with.
            val helper = GoogleAuthHelper(context)
            _authState.value = helper.signInWithGoogle()
            _isLoading.value = false
        }
    }

    /**
     * Null when nobody is signed in.
     */
    fun checkCurrentUser(): String? = repository.getCurrentUser()?.uid

    /**
     * Looks up the role of a session that is still open. Nothing happens when nobody is signed in,
     * and a failed lookup leaves the state as it is.
     */
    fun restaurarSesion() {
        val uid = checkCurrentUser() ?: return
        viewModelScope.launch {
            try {
                _authState.value = AuthResult.Success(repository.getUserRolePublic(uid))
            } catch (e: Exception) {
                // Sin conexión: queda el formulario de login
            }
        }
    }

    fun logout() {
        repository.logout()
        _authState.value = AuthResult.Loading
    }
}
