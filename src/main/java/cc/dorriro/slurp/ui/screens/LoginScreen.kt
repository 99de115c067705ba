package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cc.dorriro.slurp.R
import cc.dorriro.slurp.ui.theme.caveatFontFamily
import cc.dorriro.slurp.ui.viewmodel.LoginUiState
import cc.dorriro.slurp.ui.viewmodel.LoginViewModel

@Composable
fun LoginScreen(
    onLoginSuccess: suspend () -> Unit,
    onRegister: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val activity = LocalContext.current
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(uiState) { if (uiState is LoginUiState.Success) onLoginSuccess() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, androidx.compose.ui.Alignment.CenterVertically)
    ) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.displayMedium,
            color = MaterialTheme.colorScheme.primary,
            fontFamily = caveatFontFamily()
        )
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.username)) }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        val idle = uiState !is LoginUiState.Loading
        Button({ viewModel.login(activity, username, password) }, Modifier.fillMaxWidth(), enabled = idle) {
            Text(stringResource(R.string.login))
        }
        OutlinedButton({ viewModel.login(activity) }, Modifier.fillMaxWidth(), enabled = idle) {
            Text(stringResource(R.string.login_saved_password))
        }
        TextButton(onRegister) { Text(stringResource(R.string.register)) }
        when (val state = uiState) {
            LoginUiState.Loading -> CircularProgressIndicator()
            LoginUiState.Success -> Text(stringResource(R.string.login_success))
            is LoginUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            LoginUiState.Idle -> {}
        }
    }
}
