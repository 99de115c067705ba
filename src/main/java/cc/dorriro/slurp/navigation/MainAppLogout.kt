package cc.dorriro.slurp.navigation

import cc.dorriro.slurp.data.auth.AuthStateManager

/**
 * Suspending call that passes app logout on to AuthStateManager.handleLogout.
 */
internal suspend fun mainAppLogout() {
    AuthStateManager.handleLogout()
}
