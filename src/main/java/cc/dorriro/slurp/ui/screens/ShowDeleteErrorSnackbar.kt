/*
 * Shows the error text in a snackbar; suspends until it is dismissed.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showDeleteErrorSnackbar(snackbarHostState: SnackbarHostState, error: String) {
    snackbarHostState.showSnackbar(
        message = error
    )
}
