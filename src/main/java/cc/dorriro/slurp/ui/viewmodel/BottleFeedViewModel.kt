/*
 * Drives a bottle feed screen by fetching bottles from the API and exposing a Loading, Error or
 * Success state, plus the current user's profile for favorites. loadBottles is the main path: it
 * gets the auth manager, fetches the bottle list, tries to fill the profile and category
 * repositories, loads the current profile, then publishes Success. refreshBottles and a successful
 * deleteBottle both run loadBottles again, so every list change is rebuilt from the server. The
 * favorite methods store the profile the repository returns, then ask AuthStateManager to refresh.
 * getBottleById is a suspend lookup that gives null on any failure.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.data.repository.BottleRepository
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BottleFeedViewModel(application: Application) : AndroidViewModel(application) {
    private val bottleRepository = BottleRepository.getInstance()
    /**
     * These repositories are public so the UI can read the profiles and categories that
     * loadBottles pre-fetches.
     */
    val profileRepository = ProfileRepository.getInstance()
    val categoryRepository = CategoryRepository.getInstance()

    private val _uiState = MutableStateFlow<BottleFeedUiState>(BottleFeedUiState.Loading)
    val uiState: StateFlow<BottleFeedUiState> = _uiState.asStateFlow()

    private val _userProfile = MutableStateFlow<Profile?>(null)
    val userProfile: StateFlow<Profile?> = _userProfile.asStateFlow()

    /**
     * This flow comes straight from the repository; loadBottles never writes to it and publishes
     * its list through uiState instead.
     */
    val bottles: StateFlow<List<Bottle>> = bottleRepository.bottles

    fun loadBottles() {
        viewModelScope.launch {
            try {
                // Resetting to Loading on every call means a retry after an Error shows progress
                // again.
                _uiState.value = BottleFeedUiState.Loading

                val authManager = AuthStateManager.getAuthManager()
                // Without an auth manager no API call can be made, so the load stops with Error
                // and nothing is fetched.
                if (authManager == null) {
                    _uiState.value = BottleFeedUiState.Error("Authentication service not available")
                    return@launch
                }

                // Load bottles
                val response = authManager.apiService.getBottles()
                if (!response.isSuccessful) {
                    // For example, a 404 whose body reads "not found" gives the message "Failed to
                    // load bottles: 404 - not found".
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    _uiState.value = BottleFeedUiState.Error("Failed to load bottles: ${response.code()} - $errorBody")
                    return@launch
                }
                // A successful response with no body or null results becomes an empty list, and
                // the load still ends in Success.
                val bottleList = response.body()?.results ?: emptyList()

                // fetchProfiles takes no ids, so this author list only decides whether to fetch at
                // all; an empty feed skips the profile fetch.
                val userIds = bottleList.map { it.author }.distinct()
                if (userIds.isNotEmpty()) {
                    // The profile, category and current-profile fetches each have their own catch,
                    // so a failure there is only logged and the feed still shows.
                    try {
                        profileRepository.fetchProfiles()
                    } catch (e: Exception) {
                        Log.d("ProfileFetch", "Failed to fetch profiles: ${e.message}")
                    }
                }

                // Pre-fetch categories
                try {
                    categoryRepository.fetchCategories()
                } catch (e: Exception) {
                    Log.d("CategoryFetch", "Failed to fetch categories: ${e.message}")
                }

                // Also load the current user's profile
                try {
                    val currentUserId = AuthStateManager.currentUserProfileId
                    // If this response is not successful, _userProfile keeps whatever value it
                    // held before.
                    val profileResponse = authManager.apiService.getProfile(currentUserId)
                    if (profileResponse.isSuccessful) {
                        _userProfile.value = profileResponse.body() as Profile
                    }
                } catch (e: Exception) {
                    Log.d("ProfileFetch", "Failed to fetch user profile: ${e.message}")
                }

                // Success is set only after the three side fetches have finished or failed, so the
                // list appears after them.
                _uiState.value = BottleFeedUiState.Success(bottleList)

            } catch (e: Exception) {
                // Exceptions thrown by getBottles itself, or by anything outside the inner
                // catches, end here as a Network error.
                _uiState.value = BottleFeedUiState.Error("Network error: ${e.message ?: "Unknown error"}")
            }
        }
    }

    fun refreshBottles() {
        viewModelScope.launch {
            try {
                // loadBottles starts its own coroutine and returns at once, so loading errors are
                // reported through loadBottles' own handler.
                loadBottles()

            } catch (e: Exception) {
                _uiState.value = BottleFeedUiState.Error("Refresh failed: ${e.message ?: "Unknown error"}")
            }
        }
    }

    fun deleteBottle(bottleId: String) {
        viewModelScope.launch {
            try {
                val authManager = AuthStateManager.getAuthManager()
                if (authManager == null) {
                    _uiState.value = BottleFeedUiState.Error("Authentication service not available")
                    return@launch
                }

                // The id arrives as a String but the API takes an Int; a non-numeric id such as
                // "abc" throws NumberFormatException, which the catch below reports as a Network
                // error.
                val response = authManager.apiService.deleteBottle(bottleId.toInt())
                if (response.isSuccessful) {
                    // After a delete the whole feed is reloaded from the server rather than
                    // removing the item locally.
                    loadBottles()
                } else {
                    _uiState.value = BottleFeedUiState.Error("Failed to delete bottle: ${response.code()}")
                }
            } catch (e: Exception) {
                _uiState.value = BottleFeedUiState.Error("Network error: ${e.message}")
            }
        }
    }

    // Add a bottle to the user's favorites.
    fun addFavorite(bottleId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // Favorites are keyed by the profile id.
                val currentUserId = AuthStateManager.currentUserProfileId
                val updatedProfile = profileRepository.addFavorite(currentUserId, bottleId)
                // A null profile means the repository made no update; local state stays as it was
                // and onError is called.
                if (updatedProfile != null) {
                    // Update local UI state and refresh the authentication manager's profile
                    _userProfile.value = updatedProfile
                    AuthStateManager.refreshProfile()
                    onSuccess()
                } else {
                    onError("Failed to add favorite")
                }
            } catch (e: Exception) {
                onError("Network error: ${e.message}")
            }
        }
    }

    /**
     * Same flow as addFavorite: on success it stores the returned profile and refreshes
     * AuthStateManager, and it reports through the callbacks rather than uiState.
     */
    fun removeFavorite(bottleId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val currentUserId = AuthStateManager.currentUserProfileId
                val updatedProfile = profileRepository.removeFavorite(currentUserId, bottleId)
                if (updatedProfile != null) {
                    _userProfile.value = updatedProfile
                    AuthStateManager.refreshProfile()
                    onSuccess()
                } else {
                    onError("Failed to remove favorite")
                }
            } catch (e: Exception) {
                onError("Network error: ${e.message}")
            }
        }
    }


    /**
     * Runs in the caller's coroutine instead of launching one, so the caller gets the bottle
     * directly; missing auth, a non-2xx response and an exception all return null, and only
     * exceptions are logged.
     */
    suspend fun getBottleById(bottleId: Int): Bottle? {
            try {
            val authManager = AuthStateManager.getAuthManager()
            if (authManager == null) {
                return null
            }

            val response = authManager.apiService.getBottle(bottleId)
            if (response.isSuccessful) {
                return response.body()
            } else {
                return null
            }
        } catch (e: Exception) {
            Log.d("BottleFetch", "Failed to fetch bottle by ID: ${e.message}")
            return null
        }
    }
}
