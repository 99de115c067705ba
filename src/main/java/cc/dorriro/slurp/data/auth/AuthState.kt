/*
 * Closed set of four singleton authentication states for exhaustive when checks.
 */
package cc.dorriro.slurp.data.auth

sealed class AuthState {
    object Loading : AuthState()
    object Authenticated : AuthState()
    object Unauthenticated : AuthState()
    object TokenRefreshFailed : AuthState()
}
