/*
 * Shows the invalidQrCode message as a snackbar, suspending until it closes.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showInvalidQrCodeFeedback(snackbarHostState: SnackbarHostState, invalidQrCode: String) {
    snackbarHostState.showSnackbar(invalidQrCode)
}
