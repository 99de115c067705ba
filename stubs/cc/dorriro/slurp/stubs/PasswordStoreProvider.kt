// Stand-in for the platform password store (an androidx.credentials provider), which is not here.
// The manifest names it the way a provider library does, so CredentialManager finds it on its own.
package cc.dorriro.slurp.stubs

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor

/**
 * Keeps the last saved password in the app's preferences and hands it back on request. Like the
 * platform's, its save and pick prompts open over the caller's activity, so any other context fails.
 */
class PasswordStoreProvider(context: Context) : CredentialProvider {
    private val store = context.getSharedPreferences("password_store", Context.MODE_PRIVATE)

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        if (context !is Activity) {
            executor.execute { callback.onError(CreateCredentialUnknownException("No activity to show the prompt on")) }
            return
        }
        if (request !is CreatePasswordRequest) {
            executor.execute { callback.onError(CreateCredentialUnsupportedException("Only passwords are kept")) }
            return
        }
        // Only one entry is kept, and a new save overwrites the previous one without any prompt,
        // whereas the platform's store keeps many passwords and asks the user before saving.
        store.edit().putString("id", request.id).putString("password", request.password).apply()
        executor.execute { callback.onResult(CreatePasswordResponse()) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        if (context !is Activity) {
            executor.execute { callback.onError(GetCredentialUnknownException("No activity to show the prompt on")) }
            return
        }
        val id = store.getString("id", null)
        val password = store.getString("password", null)
        if (id == null || password == null || request.credentialOptions.none { it is GetPasswordOption }) {
            executor.execute { callback.onError(NoCredentialException("No saved password")) }
        } else {
            executor.execute { callback.onResult(GetCredentialResponse(PasswordCredential(id, password))) }
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        // This deletes the saved password itself, whereas in androidx.credentials a clear request
        // only tells providers that the user signed out and leaves saved passwords in place.
        store.edit().clear().apply()
        executor.execute { callback.onResult(null) }
    }
}
