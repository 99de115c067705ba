/*
 * Keeps an in-memory list of profiles, filled by paging through the profile endpoint and exposed
 * as a read-only state flow. Fetching and every follow or favorite edit run under one shared
 * mutex, so only one of them calls the API or writes the cache at a time. Each edit reads the
 * target profile from the cache, copies its following or favorites list and changes it. It then
 * sends display, following and favorites together and swaps the returned profile into the cache.
 * Edits therefore depend on fetchProfiles having loaded that profile first; otherwise they return
 * null.
 */
package cc.dorriro.slurp.data.repository

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.data.model.ProfileUpdateRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProfileRepository {
    
    private val _profiles = MutableStateFlow<List<Profile>>(emptyList())
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()
    /**
     * Not reentrant: a locked method must not call another locked method here. getProfileById
     * takes no lock, so the edits can call it.
     */
    private val mutex = Mutex()
    
    /**
     * withLock is inline, so the early returns inside leave fetchProfiles directly and still
     * release the lock.
     */
    suspend fun fetchProfiles(): Result<List<Profile>> = mutex.withLock {
        return try {
            val authManager = AuthStateManager.getAuthManager()
                ?: return Result.failure(Exception("Authentication service not available"))

            val allProfiles = mutableListOf<Profile>()
            var page = 1
            var hasNext = true
            var pageCount = 0
            // Ends when no next page is reported or after 100 requests. A failed page returns
            // failure, leaves the cache untouched and drops the pages already read.
            while (hasNext && pageCount < 100) {
                val response = authManager.apiService.getProfiles(page)
                if (!response.isSuccessful) {
                    return Result.failure(Exception("Failed to fetch profiles: ${response.code()}"))
                }
                val body = response.body()
                // A missing body adds nothing, and with no next link it also ends the loop.
                val results = body?.results ?: emptyList()
                allProfiles.addAll(results)
                hasNext = !(body?.next.isNullOrBlank())
                page++
                pageCount++
            }

            // The cache is replaced only after every requested page succeeded.
            _profiles.value = allProfiles
            Result.success(allProfiles)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    /**
     * Returns null when there is no auth manager, the profile is not cached, or the request fails
     * or throws. Otherwise it returns the server's profile, which is also cached.
     */
    suspend fun followUser(profileId: Int, userId: Int): Profile?  = mutex.withLock {
        val authManager = AuthStateManager.getAuthManager() ?: return null

        return try {
            // Build the update from the cached profile
            val currProfile = getProfileById(profileId)

            val following = currProfile?.following?.toMutableList()
            val hasUser = following?.contains(userId)
            // An uncached profile leaves hasUser null, so this throws and the catch returns null.
            // A user already followed is not added again, so following 7 with [3, 7] sends [3, 7].
            if (!hasUser!!) {
                following?.add(userId)
            }
            val profileUpdate = ProfileUpdateRequest(
                display = currProfile!!.display,
                following = following,
                favorites = currProfile.favorites
            )
            val response = authManager.apiService.partialUpdateProfile(profileId, profileUpdate)

            if (response.isSuccessful) {
                response.body()?.also(::cacheProfile)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.v("ProfileRepository", "Error following user: ${e.message}")
            null
        }
    }
    suspend fun unFollowUser(profileId: Int, userId: Int): Profile? = mutex.withLock {
        val authManager = AuthStateManager.getAuthManager() ?: return null

        return try {
            // Build the update from the cached profile
            val currProfile = getProfileById(profileId)

            // remove drops the first match only and ignores an absent id, so [3, 7] minus 7 sends
            // [3].
            val profileUpdate = currProfile?.following?.toMutableList()
            profileUpdate!!.remove(userId)
            val profileUpdateRequest = ProfileUpdateRequest(
                display = currProfile?.display,
                following = profileUpdate,
                favorites = currProfile?.favorites
            )
            val response = authManager.apiService.updateProfile(profileId, profileUpdateRequest)
            if (response.isSuccessful) {
                response.body()?.also(::cacheProfile)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.v("ProfileRepository", "Error unfollowing user: ${e.message}")
            null
        }
    }

    /**
     * Same flow as followUser, applied to favorites: bottleId is added only if absent, and
     * following is resent from the cache.
     */
    suspend fun addFavorite(profileId: Int, bottleId: Int): Profile? = mutex.withLock {
        val authManager = AuthStateManager.getAuthManager() ?: return null

        return try {
            // Build the update from the cached profile
            val currProfile = getProfileById(profileId)

            val favorites = currProfile?.favorites?.toMutableList()

            val hasFavorite = favorites?.contains(bottleId)
            if (!hasFavorite!!) {
                favorites?.add(bottleId)
            }
            val profileUpdate = ProfileUpdateRequest(
                display = currProfile!!.display,
                following = currProfile.following,
                favorites = favorites
            )
            val response = authManager.apiService.partialUpdateProfile(profileId, profileUpdate)

            if (response.isSuccessful) {
                response.body()?.also(::cacheProfile)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.v("ProfileRepository", "Error adding favorite: ${e.message}")
            null
        }
    }

    suspend fun removeFavorite(profileId: Int, bottleId: Int): Profile? = mutex.withLock {
        val authManager = AuthStateManager.getAuthManager() ?: return null

        return try {
            // Build the update from the cached profile
            val currProfile = getProfileById(profileId)

            val favorites = currProfile?.favorites?.toMutableList()

            // With an absent bottleId the list is unchanged, but the request is still sent.
            favorites!!.remove(bottleId)
            val profileUpdate = ProfileUpdateRequest(
                display = currProfile?.display,
                following = currProfile?.following,
                favorites = favorites
            )
            val response = authManager.apiService.partialUpdateProfile(profileId, profileUpdate)

            if (response.isSuccessful) {
                response.body()?.also(::cacheProfile)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.v("ProfileRepository", "Error removing favorite: ${e.message}")
            null
        }
    }


    // Each edit builds from the cache, so the profile it returns replaces the cached one.
    private fun cacheProfile(profile: Profile) {
        // Only an entry with a matching id is replaced; a returned profile not already listed is
        // not added.
        _profiles.value = _profiles.value.map { if (it.id == profile.id) profile else it }
    }

    /**
     * Reads the cache without the lock; returns null for an id never fetched.
     */
    fun getProfileById(id: Int): Profile? {
        return _profiles.value.find { it.id == id }
    }
    
    companion object {
        @Volatile
        private var INSTANCE: ProfileRepository? = null
        
        /**
         * The volatile read skips locking once INSTANCE is set. The second check inside
         * synchronized stops two threads from each creating an instance.
         */
        fun getInstance(): ProfileRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProfileRepository().also { INSTANCE = it }
            }
        }
    }
}
