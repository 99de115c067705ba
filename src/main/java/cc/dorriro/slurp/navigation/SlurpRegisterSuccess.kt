package cc.dorriro.slurp.navigation

import cc.dorriro.slurp.data.auth.AuthStateManager

/**
 * Handles a successful registration the same way as a login, through the same AuthStateManager
 * handler.
 */
internal suspend fun slurpRegisterSuccess() {
    AuthStateManager.handleSuccessfulLogin()
}
