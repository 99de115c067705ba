/*
 * Navigation routes for the login and registration screens, each with its route string.
 */
package cc.dorriro.slurp.navigation

sealed class AuthScreen(val route: String) {
    object Login : AuthScreen("login")
    object Register : AuthScreen("register")
}
