package cc.dorriro.slurp.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.ui.viewmodel.FollowViewModel
import kotlinx.coroutines.launch

/**
 * Asks the QR scanner app for one code; the result is the scanned text, or null when cancelled.
 */
private class ScanQrCode : ActivityResultContract<Unit, String?>() {
    override fun createIntent(context: Context, input: Unit) =
        Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE")

    override fun parseResult(resultCode: Int, intent: Intent?) =
        intent?.getStringExtra("SCAN_RESULT")?.takeIf { resultCode == Activity.RESULT_OK }
}

@Composable
fun FollowScreen(viewModel: FollowViewModel = viewModel()) {
    val profiles by viewModel.profiles.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val showUnfollowDialog = remember { mutableStateOf<Profile?>(null) }
    val invalidQrCode = stringResource(R.string.invalid_qr_code)
    val scannedCode = stringResource(R.string.scanned_code)
    val onError = { message: String -> scope.launch { showErrorSnackbar(snackbarHostState, message) }; Unit }
    val scan = rememberLauncherForActivityResult(ScanQrCode()) { code ->
        when {
            code == null -> scope.launch { showInvalidQrCodeFeedback(snackbarHostState, invalidQrCode) }
            code.isBlank() -> scope.launch { showInvalidQrCodeSnackbar(snackbarHostState, invalidQrCode) }
            else -> {
                scope.launch { showScannedCodeSnackbar(snackbarHostState, scannedCode.format(code)) }
                try {
                    viewModel.followUser(code.trim().toInt(), { message ->
                        scope.launch { showFollowingUserSnackbar(snackbarHostState, message) }
                        viewModel.loadData()
                    }, onError)
                } catch (e: NumberFormatException) {
                    scope.launch { showInvalidUserIdSnackbar(code, e, snackbarHostState, invalidQrCode) }
                }
            }
        }
    }
    val following = profiles.find { it.id == AuthStateManager.currentUserProfileId }?.following.orEmpty()
    val followed = viewModel.getFollowingProfiles().filter { it.user in following }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            Button({ scan.launch(Unit) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.scan)) }
            LazyColumn {
                // The key is the profile's id, never null.
                @Suppress("UNCHECKED_CAST")
                val key = ItemKeyAt({ (it as Profile).id }, followed) as (Int) -> Any
                items(followed.size, key, ItemContentTypeAt(NullItemKey, followed)) {
                    val profile = followed[it]
                    val name = profile.display ?: profile.user.toString()
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        IconButton(ShowUnfollowDialogAction(profile, showUnfollowDialog)) {
                            Icon(Icons.Filled.Close, stringResource(R.string.unfollow, name))
                        }
                    }
                }
            }
        }
    }
    showUnfollowDialog.value?.let { profile ->
        AlertDialog(
            onDismissRequest = { showUnfollowDialog.value = null },
            text = { Text(stringResource(R.string.unfollow_confirm, profile.display ?: profile.user.toString())) },
            confirmButton = {
                TextButton({
                    showUnfollowDialog.value = null
                    viewModel.unFollowUser(profile.user, {
                        scope.launch { showUserDeletedSnackbar(snackbarHostState) }
                        viewModel.loadData()
                    }, onError)
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = { TextButton({ showUnfollowDialog.value = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}
