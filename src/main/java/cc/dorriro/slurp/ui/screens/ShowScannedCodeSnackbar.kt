/*
 * Shows the qrCodeScanned text in a snackbar, suspending until it closes.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showScannedCodeSnackbar(snackbarHostState: SnackbarHostState, qrCodeScanned: String) {
    snackbarHostState.showSnackbar(qrCodeScanned)
}
