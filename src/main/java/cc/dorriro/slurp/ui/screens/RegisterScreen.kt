/*
 * Lets a new user create an account and be signed in straight after. RegisterScreen keeps the six
 * field values in one saved list, indexed like labels. Its button builds a RegisterRequest from
 * that list and runs register in the composition's coroutine scope. register posts the request,
 * then logs in with the same username and password, and turns every failure into one message
 * string; null means the user is signed in. Only on null does the screen call onRegisterSuccess,
 * and it clears loading once that call returns.
 */
package cc.dorriro.slurp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.RegisterRequest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the new account, then signs in with the same username and password. Returns the error to
 * show, or null once signed in.
 */
private suspend fun register(context: Context, request: RegisterRequest): String? {
    // Without an auth manager no request is sent; the localized unavailable text is returned at
    // once.
    val authManager = AuthStateManager.getAuthManager()
        ?: return context.getString(R.string.login_auth_service_unavailable)
    return try {
        val response = authManager.apiService.register(request)
        if (!response.isSuccessful) {
            // A refused registration shows the server's error body as it is, or, when there is no
            // body, the status code, e.g. "Registration failed: 400".
            response.errorBody()?.string() ?: "Registration failed: ${response.code()}"
        } else {
            // Login reports through a Result: a failure's message becomes the error, or the
            // generic login_failed text when the message is null; success gives null.
            authManager.login(request.username, request.password).exceptionOrNull()?.let {
                it.message ?: context.getString(R.string.login_failed)
            }
        }
    } catch (e: Exception) {
        "Network error: ${e.message}"
    }
}

@Composable
fun RegisterScreen(onRegisterSuccess: suspend () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The order of labels matters. Indexes 0 to 4 are destructured into username, email, first
    // name, last name and password, index 5 is read as the confirmation, and indexes 4 and up are
    // masked.
    val labels = listOf(R.string.username, R.string.email, R.string.first_name, R.string.last_name,
        R.string.password, R.string.password_confirm)
    // rememberSaveable keeps the typed values across configuration changes; error and loading use
    // plain remember and start over.
    val values = rememberSaveable { mutableStateOf(List(labels.size) { "" }) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(stringResource(R.string.register), style = MaterialTheme.typography.headlineMedium)
        labels.forEachIndexed { index, label ->
            OutlinedTextField(
                values.value[index],
                { text -> values.value = values.value.toMutableList().also { it[index] = text } },
                Modifier.fillMaxWidth(),
                label = { Text(stringResource(label)) },
                singleLine = true,
                visualTransformation = if (index >= 4) PasswordVisualTransformation()
                    else androidx.compose.ui.text.input.VisualTransformation.None
            )
        }
        // Disabled while a request runs, so one tap sends one registration.
        Button(enabled = !loading, onClick = {
            val (username, email, firstName, lastName, password) = values.value
            val request = RegisterRequest(username, password, values.value[5], email, firstName, lastName)
            loading = true
            scope.launch {
                // Any returned text is shown under the form; null clears an earlier error.
                error = register(context, request)
                // Signed in, this screen leaves, which cancels its scope: the user's data must
                // still load.
                if (error == null) withContext(NonCancellable) { onRegisterSuccess() }
                loading = false
            }
        }) { Text(stringResource(R.string.register)) }
        TextButton(onBack) { Text(stringResource(R.string.back)) }
        if (loading) CircularProgressIndicator()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
