package cc.dorriro.slurp.data.auth

import android.util.Log

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to add JWT authentication tokens to API requests.
 * Uses cached tokens for synchronous access.
 */
class AuthInterceptor(
    private val authManager: AuthManager
) : Interceptor {

    /**
     * Adds Accept, Content-Type and bearer headers. On a 401 or 403 outside token endpoints, it
     * tries one refresh and one retry.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // Use cached token for synchronous access (no runBlocking needed)
        val accessToken = authManager.getCachedAccessToken()
        val requestBuilder = originalRequest.newBuilder()

        requestBuilder.addHeader("Accept", "application/json")

        // Add Content-Type header for POST/PUT/PATCH requests with JSON body
        val method = originalRequest.method
        val hasBody = originalRequest.body != null
        // A multipart body carries its own Content-Type with a boundary, so the JSON type must not
        // be added to it.
        val isMultipart = originalRequest.body?.contentType()?.type == "multipart"

        if (hasBody && !isMultipart && (method == "POST" || method == "PUT" || method == "PATCH")) {
            Log.d("AuthInterceptor", "Adding Content-Type header for $method request")
            requestBuilder.addHeader("Content-Type", "application/json")
        }

        if (accessToken != null) {
            Log.d("AuthInterceptor", "Adding Authorization header with access token")
            requestBuilder.addHeader("Authorization", "Bearer $accessToken")
        }

        val request = requestBuilder.build()
        val response = chain.proceed(request)

        // Log all responses for debugging
        Log.d("AuthInterceptor", "Request URL: ${request.url}")
        // Authorization is stripped before logging so the bearer token never reaches the log.
        Log.d("AuthInterceptor", "Request Headers: ${request.headers.newBuilder().removeAll("Authorization").build()}")
        Log.d("AuthInterceptor", "Response Code: ${response.code}")
        Log.d("AuthInterceptor", "Response Headers: ${response.headers}")

        // Handle token expiration with automatic refresh
        if (response.code == 401 || response.code == 403) {
            // Skip refresh if this is already a token endpoint (prevent infinite loop)
            val path = originalRequest.url.encodedPath
            // Token calls are exempt, so a failing login or refresh cannot start another refresh.
            if (path.contains("token/refresh") || path.contains("token/")) {
                Log.d("AuthInterceptor", "Proceeding with original response")
                return response
            }

            Log.d("AuthInterceptor", "Received ${response.code} - attempting token refresh")

            // Try to acquire the refresh lock
            if (AuthManager.isRefreshing.compareAndSet(false, true)) {
                // Only the thread that wins compareAndSet refreshes. Others that hit 401 during a
                // refresh fall through without waiting.
                try {
                    // This thread will perform the refresh
                    val refreshResult = runBlocking {
                        // runBlocking bridges the synchronous intercept call to the suspending
                        // refresh.
                        authManager.refreshAccessToken()
                    }

                    if (refreshResult.isSuccess) {
                        val refreshResponse = refreshResult.getOrNull()
                        val newAccessToken = refreshResponse?.access

                        if (newAccessToken != null) {
                            // Refresh succeeded, retry original request with new token
                            val newRequest = originalRequest.newBuilder()
                                .addHeader("Accept", "application/json")
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Authorization", "Bearer $newAccessToken")
                                .build()

                            // The original response is closed only when it is replaced; otherwise
                            // it is returned below. The retry's response is returned as is, and its
                            // status is not checked for another refresh.
                            response.close()
                            return chain.proceed(newRequest)
                        } else {
                            // Refresh succeeded but no access token in response
                            Log.d("AuthInterceptor", "Token refresh succeeded but no access token returned")
                        }
                    }
                } catch (e: Exception) {
                    // Tokens are cleared only when the refresh throws. A failed Result without an
                    // exception leaves them stored.
                    Log.d("AuthInterceptor", "Token refresh failed: ${e.message}")
                    runBlocking {
                        authManager.clearTokens()
                    }
                } finally {
                    // Always release the lock
                    AuthManager.isRefreshing.set(false)
                }
            }
        }

        Log.d("AuthInterceptor", "Proceeding with original response")
        return response
    }

}
