/*
 * Stores an access and refresh token pair in a preferences DataStore, keeps the access token in
 * memory too, and handles login and token refresh through a Retrofit service that is built on
 * first use. Login and refresh each write the returned pair through saveTokens. A failed refresh
 * and logout both erase the pair through clearTokens, so these methods always write or remove both
 * keys together. The in-memory copy lets callers read the token without suspending, but it is only
 * set once saveTokens, clearTokens or hasStoredTokensSync has run on this instance. isRefreshing
 * sits in the companion, so every instance shares it.
 */
package cc.dorriro.slurp.data.auth

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import cc.dorriro.slurp.data.api.SlurpApiService
import cc.dorriro.slurp.data.model.LoginRequest
import cc.dorriro.slurp.data.model.TokenRefreshRequest
import cc.dorriro.slurp.data.model.TokenResponse
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthManager(val context: Context) {
    // in-memory copy of the access token, updated on save, clear and the sync check
    @Volatile
    private var cachedAccessToken: String? = null

    companion object {
        const val BASE_URL = "https://api.backend.example/"
        private val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        private val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        val isRefreshing = AtomicBoolean(false)
    }

    /**
     * The client is built on first access and its interceptor is given this manager. The response
     * cache holds up to 50 MiB (52,428,800 bytes) in the app cache dir. The system property
     * slurp.api.url replaces BASE_URL when it is set.
     */
    private val slurpApiService: SlurpApiService by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(this))
            .cache(Cache(File(context.cacheDir, "http_cache"), 50L * 1024L * 1024L))
            .build()

        val gson = GsonBuilder().create()

        Retrofit.Builder()
            .baseUrl(System.getProperty("slurp.api.url") ?: BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(SlurpApiService::class.java)
    }

    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        Log.d("AuthManager", "Saving tokens")
        // Both keys are written in one edit transaction. The in-memory copy is updated only after
        // the edit completes.
        context.dataStore.edit { preferences ->
            preferences[ACCESS_TOKEN_KEY] = accessToken
            preferences[REFRESH_TOKEN_KEY] = refreshToken
        }

        cachedAccessToken = accessToken
    }

    /**
     * Takes the first emission of the data flow, which is the value stored now, or null when the
     * key is absent. It does not touch the in-memory copy.
     */
    suspend fun getAccessToken(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[ACCESS_TOKEN_KEY]
        }.first()
    }

    fun getCachedAccessToken(): String? = cachedAccessToken

    suspend fun getRefreshToken(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[REFRESH_TOKEN_KEY]
        }.first()
    }

    suspend fun clearTokens() {
        context.dataStore.edit { preferences ->
            preferences.remove(ACCESS_TOKEN_KEY)
            preferences.remove(REFRESH_TOKEN_KEY)
        }
        cachedAccessToken = null
    }

    fun hasStoredTokensSync(): Boolean {
        // Blocks the calling thread until both reads finish. It also sets the in-memory copy, and
        // returns true only when both tokens are present.
        return runBlocking {
            val accessToken = getAccessToken()
            val refreshToken = getRefreshToken()
            cachedAccessToken = accessToken
            accessToken != null && refreshToken != null
        }
    }

    suspend fun refreshAccessToken(): Result<TokenResponse> {
        return try {
            // With no refresh token stored, this returns early and leaves the stored tokens as
            // they are.
            val refreshToken = this.getRefreshToken() ?: return Result.failure(Exception("No refresh token available"))
            val request = TokenRefreshRequest(refreshToken)
            val response = slurpApiService.refreshToken(request)

            if (response.isSuccessful) {
                val tokenResponse = response.body()!!
                this.saveTokens(tokenResponse.access, tokenResponse.refresh)
                Result.success(tokenResponse)
            } else {
                // A non-2xx reply erases both tokens. The failure then carries the error body
                // text, or a fixed message when there is none.
                clearTokens()
                Result.failure(Exception(response.errorBody()?.string() ?: "Failed to refresh token"))
            }
        } catch (e: Exception) {
            // Any thrown exception, such as a network error, also erases both tokens.
            clearTokens()
            Result.failure(e)
        }
    }

    suspend fun login(username: String, password: String): Result<TokenResponse> {
        return try {
            val request = LoginRequest(username, password)
            val response = slurpApiService.login(request)
            Log.d("AuthManager", "Login response: ${response.code()} - ${response.message()}")
            if (response.isSuccessful) {
                Log.d("AuthManager", "Login successful: ${response.code()} - ${response.message()}")

                val tokenResponse = response.body()!!
                saveTokens(tokenResponse.access, tokenResponse.refresh)
                Result.success(tokenResponse)
            } else {

                Log.d("AuthManager", "Login failed: ${response.code()} - ${response.message()}")
                // Unlike refresh, a failed login leaves any stored tokens in place.
                Result.failure(Exception(response.errorBody()?.string() ?: "Unknown error"))
            }
        } catch (e: Exception) {
            Log.d("AuthManager", "Login error: ${e.message}")
            Result.failure(e)
        }
    }

    suspend fun logout() {
        Log.d("AuthManager", "Logging out user")
        clearTokens()
    }

    /**
     * Returns the same lazily built instance, so the first read triggers the client build.
     */
    val apiService: SlurpApiService get() = this.slurpApiService
}
