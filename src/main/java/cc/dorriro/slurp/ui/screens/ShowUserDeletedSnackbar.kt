/*
 * Shows a fixed French user-deleted message in a snackbar until dismissed.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showUserDeletedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Utilisateur supprimé"
    )
}
