/*
 * Tracks whether the app user is signed in and keeps a cached copy of that user's account details.
 * initialize creates the AuthManager and picks one of two paths: stored tokens are checked with
 * getMe, or else a saved password from the Credential Manager is used to log in. Each path runs on
 * its own IO coroutine and ends by setting authState to Authenticated or Unauthenticated. On
 * success it reloads the user fields and categories, and the password path also loads profiles.
 * Methods that need authManager skip their work until initialize has set it, and handleLogout
 * clears the cached fields.
 */
package cc.dorriro.slurp.data.auth

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Centralized manager for authentication state and related operations.
 * This singleton handles token verification, auto-login, and authentication state management.
 */
object AuthStateManager {
    /**
     * Starts as Loading so observers can tell the startup check is still running, and it moves to
     * Authenticated or Unauthenticated once either startup path finishes.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Null until initialize runs, and checkAuthenticationStatus, loadCategories, loadProfiles and
     * fetchCurrentUserProfile all do nothing while it is null.
     */
    private var authManager: AuthManager? = null

    private var currentUser: String = ""
    /**
     * The value 0 means no user is loaded: before the first fetch, after logout, or when getMe
     * returned no body.
     */
    var currentUserId: Int = 0
        private set
    var currentUserProfileId: Int = 0
        private set
    private var currentUserIsStaff: Boolean = false
    private var currentUserIsAdmin: Boolean = false
    private var bottles: Int = 0
    private var favorites: Int = 0
    private var following: Int = 0
    private var premium: Boolean = false
    private var random: Int = 0


    /**
     * Ids come from the profile response, and they are replaced with empty lists whenever the
     * profile request fails or throws.
     */
    private var favoriteBottles: List<Int> = emptyList()
    private var followingUsers: List<Int> = emptyList()

    /**
     * Initialize the auth state manager and check initial authentication state
     */
    fun initialize(context: Context) {
        // Calling initialize again replaces the AuthManager and starts another status check.
        authManager = AuthManager(context)
        checkAuthenticationStatus()
    }

    /**
     * Check the current authentication status
     * This will attempt token verification and auto-login if credentials are available
     */
    private fun checkAuthenticationStatus() {
        val auth = authManager ?: return

        // This check runs before any coroutine starts, so the choice of path is made on the
        // calling thread.
        if (auth.hasStoredTokensSync()) {
            // We have tokens stored, verify them
            verifyTokenAndSetState(auth)
        } else {
            // No tokens stored, try logging in with saved credentials
            tryAutoLoginWithSavedCredentials(auth)
        }
    }

    /**
     * Attempt to automatically log in with saved credentials
     */
    private fun tryAutoLoginWithSavedCredentials(auth: AuthManager) {
        // The scope is created for this call and not kept, so the work cannot be cancelled from
        // here; authState is the only signal of how it ended.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val context = auth.context
                val credentialManager = CredentialManager.create(context)

                val getCredRequest = GetCredentialRequest(
                    listOf(GetPasswordOption())
                )

                // Cancellation and missing credentials are logged under their own messages, and
                // any other exception reaches the outer catch; every case ends Unauthenticated.
                try {
                    // getCredential is a suspend function
                    val credentialResponse = credentialManager.getCredential(
                        context,
                        getCredRequest
                    )

                    // Only password options are requested, but the safe cast still guards against
                    // another credential type coming back, which signs out without a log line.
                    val credential = credentialResponse.credential as? PasswordCredential
                    if (credential == null) {
                        _authState.value = AuthState.Unauthenticated
                        return@launch
                    }

                    val username = credential.id
                    val password = credential.password

                    // On success the state is set before the profile, categories and profiles are
                    // fetched, so observers see Authenticated before the user fields are filled.
                    val loginResult = auth.login(username, password)
                    if (loginResult.isSuccess) {
                        _authState.value = AuthState.Authenticated
                        fetchCurrentUserProfile()
                        loadCategories()
                        loadProfiles()
                    } else {
                        _authState.value = AuthState.Unauthenticated
                    }
                } catch (e: GetCredentialCancellationException) {
                    // User canceled the credential selection
                    Log.d("AuthStateManager", "Credential retrieval canceled: ${e.message}")
                    _authState.value = AuthState.Unauthenticated
                } catch (e: NoCredentialException) {
                    // No saved credentials available
                    Log.d("AuthStateManager", "No saved credentials: ${e.message}")
                    _authState.value = AuthState.Unauthenticated
                }
            } catch (e: Exception) {
                Log.d("AuthStateManager", "Auto-login failed: ${e.message}")
                _authState.value = AuthState.Unauthenticated
            }
        }
    }

    /**
     * Verify existing tokens and set authentication state
     */
    private fun verifyTokenAndSetState(auth: AuthManager) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A successful getMe counts as valid tokens, while any non-success code or thrown
                // exception is treated as signed out, with no retry here.
                val meResponse = auth.apiService.getMe()

                if (meResponse.isSuccessful) {
                    _authState.value = AuthState.Authenticated
                    fetchCurrentUserProfile()
                    // Unlike the other two sign-in paths, this one does not call loadProfiles.
                    loadCategories()
                } else {
                    Log.d("AuthStateManager", "Token verification error: ${meResponse.code()}")
                    _authState.value = AuthState.Unauthenticated
                }
            } catch (e: Exception) {
                Log.d("AuthStateManager", "Token verification exception: ${e.message}")
                _authState.value = AuthState.Unauthenticated
            }
        }
    }

    /**
     * Handle successful login
     */
    suspend fun handleSuccessfulLogin() {
        // Suspends until the user profile and both repositories have been fetched, in that order.
        _authState.value = AuthState.Authenticated
        fetchCurrentUserProfile()
        loadCategories()
        loadProfiles()
    }

    /**
     * Load data async
     */
    suspend fun loadCategories() {
        // Before initialize this returns without fetching anything.
        if (authManager != null) {
            CategoryRepository.getInstance().fetchCategories()
        }
    }

    /**
     * Load data async
     */
    suspend fun loadProfiles() {
        if (authManager != null) {
            ProfileRepository.getInstance().fetchProfiles()
        }
    }

    /**
     * Get current user info
     * This will populate all the variables on this object
     */
    private suspend fun fetchCurrentUserProfile() {
        val auth = authManager ?: return

        try {
            val response = auth.apiService.getMe()

            // Debug log
            Log.d("AuthStateManager", "Me response: ${response.code()} - ${response.message()}")

            if (response.isSuccessful) {
                val user = response.body()

                // When the body is null, calling toString on the null value sets currentUser to
                // the text "null", and the other fields fall back to 0 or false.
                currentUser = user?.currentUser.toString()
                currentUserId = user?.currentUserId ?: 0
                currentUserProfileId = user?.currentUserProfileId ?: 0
                currentUserIsStaff = user?.currentUserIsStaff ?: false
                currentUserIsAdmin = user?.currentUserIsAdmin ?: false
                bottles = user?.bottles ?: 0
                favorites = user?.favorites ?: 0
                following = user?.following ?: 0
                random = user?.random ?: 0

                // Uses the profile id just read, which is 0 when getMe returned no body; a
                // non-null profile then replaces currentUser with its display value.
                val profileResponse = auth.apiService.getProfile(currentUserProfileId)
                if (profileResponse.isSuccessful) {
                    val profile = profileResponse.body()

                    if (profile != null) {
                        currentUser = profile.display.toString()
                        premium = profile.premium
                        favoriteBottles = profile.favorites
                        followingUsers = profile.following
                    }
                } else {
                    // A failed profile request clears premium and both lists but keeps the fields
                    // already set from getMe; a failed getMe leaves every field unchanged.
                    premium = false
                    favoriteBottles = emptyList()
                    followingUsers = emptyList()
                }

            }
        } catch (e: Exception) {
            // An exception from either request clears these three, but any fields already assigned
            // from getMe keep their new values.
            premium = false
            favoriteBottles = emptyList()
            followingUsers = emptyList()
        }
    }

    /**
     * Refresh profile data
     */
    suspend fun refreshProfile() {
        // Errors are caught inside fetchCurrentUserProfile, so callers get no failure signal.
        fetchCurrentUserProfile()
    }

    /**
     * Handle logout
     */
    suspend fun handleLogout() {
        // The fields are cleared before the state changes, so observers that react to
        // Unauthenticated see the emptied values.
        authManager?.logout()
        currentUser = ""
        currentUserId = 0
        currentUserProfileId = 0
        currentUserIsStaff = false
        currentUserIsAdmin = false
        bottles = 0
        favorites = 0
        following = 0
        premium = false
        favoriteBottles = emptyList()
        followingUsers = emptyList()
        _authState.value = AuthState.Unauthenticated
    }

    /**
     * Get the auth manager instance
     */
    fun getAuthManager(): AuthManager? = authManager

}
