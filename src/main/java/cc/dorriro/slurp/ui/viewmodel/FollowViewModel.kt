/*
 * Fetches categories, profiles and bottles through shared repository instances, and follows or
 * unfollows other profiles as the signed-in user. The bulk load reports its progress through
 * uiState. The profiles and bottles flows are the repositories' own flows, passed through
 * unchanged. Follow and unfollow report their outcome only through the caller's callbacks, never
 * through uiState, and they refresh the signed-in profile after a non-null result.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application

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

/**
 * ViewModel for managing follow operations
 */
class FollowViewModel(application: Application) : AndroidViewModel(application) {

    private val categoryRepository = CategoryRepository.getInstance()
    private val profileRepository = ProfileRepository.getInstance()
    private val bottleRepository = BottleRepository.getInstance()


    /**
     * Starts as Loading, so observers see a loading state before the launch in init runs. Only
     * loadData writes to it.
     */
    private val _uiState = MutableStateFlow<FollowUiState>(FollowUiState.Loading)
    val uiState: StateFlow<FollowUiState> = _uiState.asStateFlow()

    val profiles: StateFlow<List<Profile>> = profileRepository.profiles
    val bottles: StateFlow<List<Bottle>> = bottleRepository.bottles

    init {

        loadData()
    }

    /**
     * Get all profiles except the current user's own
     */
    fun getFollowingProfiles(): List<Profile> {
        // The result is a snapshot of profiles.value at call time. It does not update when the
        // flow changes later.
        val currentUserProfileId = AuthStateManager.currentUserProfileId
        return profiles.value.filter { profile ->

            profile.id != currentUserProfileId
        }
    }

    /**
     * Load all necessary data
     */
    fun loadData() {
        viewModelScope.launch {
            try {
                // Reset to Loading so a repeated call shows progress again after an earlier
                // Success or Error.
                _uiState.value = FollowUiState.Loading

                // The fetches run one after another. If any of them throws, the remaining fetches
                // are skipped and the state becomes Error.
                categoryRepository.fetchCategories()
                profileRepository.fetchProfiles()
                bottleRepository.fetchBottles()
                _uiState.value = FollowUiState.Success("Data loaded successfully")
            } catch (e: Exception) {
                // If e.message is null, the text reads "null".
                _uiState.value = FollowUiState.Error("Failed to load data: ${e.message}")
            }
        }
    }

    /**
     * Follow a profile
     */
    fun followUser(
        userId: Int,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val currentUserProfileId = AuthStateManager.currentUserProfileId

                // A null result from the repository counts as failure: onError runs, and
                // return@launch skips the profile refresh and onSuccess.
                profileRepository.followUser(currentUserProfileId, userId) ?: run {
                    onError("Failed to follow user")
                    return@launch
                }

                // If this call throws, the catch below reports a network error, even though the
                // follow call already returned a result.
                AuthStateManager.refreshProfile()

                onSuccess("Successfully followed user")

            } catch (e: Exception) {
                // Both callbacks run inside the viewModelScope coroutine, which uses the main
                // dispatcher by default.
                onError("Network error: ${e.message}")
            }
        }
    }

   /**
     * Unfollow a profile
     */
    fun unFollowUser(
        userId: Int,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val currentUserProfileId = AuthStateManager.currentUserProfileId

                // Uses the same null-means-failure handling as followUser.
                profileRepository.unFollowUser(currentUserProfileId, userId) ?: run {
                    onError("Failed to unfollow user")
                    return@launch
                }

                AuthStateManager.refreshProfile()

                onSuccess("Successfully unfollowed user")

            } catch (e: Exception) {
                onError("Network error: ${e.message}")
            }
        }
    }

}
