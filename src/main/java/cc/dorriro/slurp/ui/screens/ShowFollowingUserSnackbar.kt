/*
 * Shows the followingUser message in a snackbar, suspending until it closes.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showFollowingUserSnackbar(snackbarHostState: SnackbarHostState, followingUser: String) {
    snackbarHostState.showSnackbar(message = followingUser)
}
