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
     * Loading is both the initial state and the state after logout, so it also means "not signed
     * in".
     */
    private val _authState = MutableStateFlow<AuthResult>(AuthResult.Loading)
    val authState: StateFlow<AuthResult> = _authState

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _authState.value = repository.login(email, password)
            _isLoading.value = false
        }
    }

    fun loginWithGoogle(context: Context) {
        viewModelScope.launch {
            _isLoading.value = true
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

    fun logout() {
        repository.logout()
        _authState.value = AuthResult.Loading
    }
}
