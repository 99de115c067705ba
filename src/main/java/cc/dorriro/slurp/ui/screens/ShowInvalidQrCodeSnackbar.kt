/*
 * Shows invalidQrCode in a snackbar; the call suspends until dismissed.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showInvalidQrCodeSnackbar(snackbarHostState: SnackbarHostState, invalidQrCode: String) {
    snackbarHostState.showSnackbar(message = invalidQrCode)
}
