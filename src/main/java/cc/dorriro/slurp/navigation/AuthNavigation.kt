package cc.dorriro.slurp.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cc.dorriro.slurp.ui.screens.LoginScreen
import cc.dorriro.slurp.ui.screens.RegisterScreen

/**
 * The sign-in screens, shown while no user is signed in.
 */
@Composable
fun AuthNavigation() {
    val navController = rememberNavController()
    NavHost(navController, startDestination = AuthScreen.Login.route) {
        composable(AuthScreen.Login.route) {
            LoginScreen(
                onLoginSuccess = { slurpLoginSuccess() },
                onRegister = { navController.navigate(AuthScreen.Register.route) }
            )
        }
        composable(AuthScreen.Register.route) {
            RegisterScreen(
                onRegisterSuccess = { slurpRegisterSuccess() },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
