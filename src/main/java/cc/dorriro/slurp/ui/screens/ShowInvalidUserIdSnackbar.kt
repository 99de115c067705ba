/*
 * Logs the unparseable user ID and its NumberFormatException at debug level, then shows
 * invalidQrCode in a snackbar.
 */
package cc.dorriro.slurp.ui.screens

import android.util.Log
import androidx.compose.material3.SnackbarHostState

suspend fun showInvalidUserIdSnackbar(userIdString: String, e: NumberFormatException, snackbarHostState: SnackbarHostState, invalidQrCode: String) {
    Log.d("FollowScreen", "Invalid user ID in QR code: $userIdString", e)
    snackbarHostState.showSnackbar(message = invalidQrCode)
}
