package cc.dorriro.slurp.navigation

import cc.dorriro.slurp.data.auth.AuthStateManager

/**
 * Suspending hook that tells AuthStateManager a login succeeded.
 */
internal suspend fun slurpLoginSuccess() {
    AuthStateManager.handleSuccessfulLogin()
}
