/*
 * Four login progress states, and only Error carries a message.
 */
package cc.dorriro.slurp.ui.viewmodel

sealed class LoginUiState {
    object Idle : LoginUiState()
    object Loading : LoginUiState()
    object Success : LoginUiState()
    data class Error(val message: String) : LoginUiState()
}
