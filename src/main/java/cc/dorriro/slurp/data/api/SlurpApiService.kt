/*
 * Declares the backend's REST endpoints for Retrofit, which generates the implementation. Each
 * call is a suspend function that returns a Response, so callers read the status code and body
 * themselves instead of catching HTTP errors. List endpoints take an optional page and return
 * PaginatedResponse wrappers. Single resources are addressed by an integer id. Bottle writes go as
 * multipart forms so an image file can travel with the text fields.
 */
package cc.dorriro.slurp.data.api

import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Category
import cc.dorriro.slurp.data.model.LoginRequest
import cc.dorriro.slurp.data.model.Me
import cc.dorriro.slurp.data.model.PaginatedResponse
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.data.model.ProfileUpdateRequest
import cc.dorriro.slurp.data.model.RegisterRequest
import cc.dorriro.slurp.data.model.TokenRefreshRequest
import cc.dorriro.slurp.data.model.TokenResponse
import cc.dorriro.slurp.data.model.User

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Stops Kotlin from emitting wildcard generics such as PaginatedResponse<? extends Profile>, so
 * Retrofit's converter sees the exact declared types.
 */
@JvmSuppressWildcards
interface SlurpApiService {
    // --- Auth ---
    @POST("token/")
    suspend fun login(@Body request: LoginRequest): Response<TokenResponse>

    @POST("token/refresh/")
    suspend fun refreshToken(@Body request: TokenRefreshRequest): Response<TokenResponse>

    // --- Profiles ---
    @GET("profiles/")
    suspend fun getProfiles(@Query("page") page: Int? = null): Response<PaginatedResponse<Profile>>

    /**
     * The Unit body means success is judged from the status code alone.
     */
    @DELETE("bottles/{id}/")
    suspend fun deleteBottle(@Path("id") id: Int): Response<Unit>

    @GET("me/")
    suspend fun getMe(): Response<Me>

    /**
     * A null page is left out of the query string by Retrofit.
     */
    @GET("categories/")
    suspend fun getCategories(@Query("page") page: Int? = null): Response<PaginatedResponse<Category>>

    @POST("register/")
    suspend fun register(@Body request: RegisterRequest): Response<User>

    @GET("profiles/{id}/")
    suspend fun getProfile(@Path("id") id: Int): Response<Profile>

    /**
     * This PATCH and the PUT below send the same ProfileUpdateRequest; only the HTTP method
     * differs.
     */
    @PATCH("profiles/{id}/")
    suspend fun partialUpdateProfile(
        @Path("id") id: Int,
        @Body profile: ProfileUpdateRequest
    ): Response<Profile>

    @PUT("profiles/{id}/")
    suspend fun updateProfile(
        @Path("id") id: Int,
        @Body profile: ProfileUpdateRequest
    ): Response<Profile>

    // --- Bottles ---
    @GET("bottles/")
    suspend fun getBottles(@Query("page") page: Int? = null): Response<PaginatedResponse<Bottle>>

    @GET("bottles/{id}/")
    suspend fun getBottle(@Path("id") id: Int): Response<Bottle>

    /**
     * Nullable parts passed as null are omitted from the form, and the image part carries its own
     * field name and filename.
     */
    @Multipart
    @PATCH("bottles/{id}/")
    suspend fun updateBottle(
        @Path("id") id: Int,
        @Part("name") name: RequestBody,
        @Part image: MultipartBody.Part?,
        @Part("note") note: RequestBody?,
        @Part("comment") comment: RequestBody?,
        @Part("category") category: RequestBody?
    ): Response<Bottle>

    /**
     * Unlike the update, creating a bottle requires an image.
     */
    @Multipart
    @POST("bottles/")
    suspend fun createBottle(
        @Part("name") name: RequestBody,
        @Part image: MultipartBody.Part,
        @Part("note") note: RequestBody?,
        @Part("comment") comment: RequestBody?,
        @Part("category") category: RequestBody?
    ): Response<Bottle>
}
