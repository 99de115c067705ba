package cc.dorriro.slurp.navigation

import cc.dorriro.slurp.data.auth.AuthStateManager

/**
 * Logout is delegated entirely to the shared auth state.
 */
private suspend fun mainAppLogout() {
    AuthStateManager.handleLogout()
}
