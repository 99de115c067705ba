/*
 * Runs the sign-in flow. login launches a coroutine that sets uiState to Loading and then signs in
 * with either the username and password it was given or a password credential fetched through
 * CredentialManager. It ends in Success or Error. After a successful login with typed credentials,
 * it offers to save them before calling AuthStateManager.handleSuccessfulLogin. Errors from
 * fetching or saving credentials are logged rather than rethrown.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.auth.AuthStateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Built on first use, so no CredentialManager exists until a prompt or a save needs one.
     */
    private val credentialManager by lazy {
        CredentialManager.create(application)
    }

    /**
     * Set only on the stored-credential path, and before the login attempt, so it still holds the
     * credential if that login then fails.
     */
    val signedInPasswordCredential = MutableStateFlow<PasswordCredential?>(null)

    /** The activity is what the password prompts open over. */
    fun login(activity: Context, username: String? = null, password: String? = null) {
        viewModelScope.launch {
            _uiState.value = LoginUiState.Loading
            val authManager = AuthStateManager.getAuthManager()
            // Without an auth manager the flow stops here with an error, before any credential
            // prompt is shown.
            if (authManager == null) {
                _uiState.value =
                    LoginUiState.Error(getApplication<Application>().getString(R.string.login_auth_service_unavailable))
                return@launch
            }
            // Both values must be non-null to be used; if only one is passed, the
            // stored-credential prompt runs instead.
            val result = if (username != null && password != null) {
                authManager.login(username, password)
            } else {
                val credential = getCredential(activity)
                // A cancelled or empty prompt leaves result null, which ends in the same
                // login-failed error as a rejected login.
                if (credential != null) {
                    signedInPasswordCredential.value = credential
                    authManager.login(credential.id, credential.password)
                } else null
            }
            if (result?.isSuccess == true) {
                _uiState.value = LoginUiState.Success
                // Only typed credentials are offered for saving, because a fetched one already
                // came from the store. This suspends until the save prompt finishes, so
                // handleSuccessfulLogin runs after it.
                if (username != null && password != null) {
                    saveCredential(activity, username, password)
                }
                AuthStateManager.handleSuccessfulLogin()
            } else {
                _uiState.value =
                    LoginUiState.Error(getApplication<Application>().getString(R.string.login_failed))
            }
        }
    }

    private suspend fun saveCredential(
        activity: Context,
        username: String,
        password: String
    ) {
        try {
            credentialManager.createCredential(
                activity,
                CreatePasswordRequest(username, password)
            )
            Log.v("CredentialTest", "Credentials successfully added")
        } catch (e: CreateCredentialCancellationException) {
            Log.v("CredentialTest", "User cancelled the save", e)
        } catch (e: CreateCredentialException) {
            Log.v("CredentialTest", "Credential save error", e)
        }
    }

    /**
     * Requests password credentials only. Any other credential type becomes null through the safe
     * cast, and the specific exceptions are caught before their GetCredentialException parent.
     */
    private suspend fun getCredential(activity: Context): PasswordCredential? {
        return try {
            val getCredRequest = GetCredentialRequest(listOf(GetPasswordOption()))
            val response = credentialManager.getCredential(activity, getCredRequest)
            response.credential as? PasswordCredential
        } catch (e: GetCredentialCancellationException) {
            Log.d("CredentialTest", "User cancelled credential request", e)
            null
        } catch (e: NoCredentialException) {
            Log.d("CredentialTest", "No credentials available", e)
            null
        } catch (e: GetCredentialException) {
            Log.d("CredentialTest", "Error getting credential", e)
            null
        }
    }
}
