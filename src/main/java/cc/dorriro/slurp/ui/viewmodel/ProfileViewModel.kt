/*
 * Loads the signed-in user's data into one StateFlow, starting when the view model is constructed.
 * loadProfile runs in viewModelScope and follows a fixed chain: the auth manager, then me/, then
 * the profile whose id me/ gives, then every bottle, keeping only those whose author is the
 * current user id. A missing auth manager, a refused me/ call or any thrown exception, including a
 * failed bottle fetch, ends in Error. A missing me/ body or profile body still gives Success, with
 * nulls.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.repository.BottleRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the signed-in user (me/), their profile and their own bottles.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val bottleRepository = BottleRepository.getInstance()

    private val _uiState = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Set on every call, so a repeated call shows loading before its new result.
            _uiState.value = ProfileUiState.Loading
            try {
                val authManager = AuthStateManager.getAuthManager()
                if (authManager == null) {
                    _uiState.value = ProfileUiState.Error("Authentication service not available")
                    return@launch
                }
                val meResponse = authManager.apiService.getMe()
                if (!meResponse.isSuccessful) {
                    _uiState.value = ProfileUiState.Error("Failed to load profile: ${meResponse.code()}")
                    return@launch
                }
                val me = meResponse.body()
                val profile = me?.let { authManager.apiService.getProfile(it.currentUserProfileId).body() }
                val bottles = bottleRepository.fetchBottles().getOrThrow()
                _uiState.value = ProfileUiState.Success(me, profile, bottles.filter { it.author == me?.currentUserId })
            } catch (e: Exception) {
                _uiState.value = ProfileUiState.Error("Network error: ${e.message ?: "Unknown error"}")
            }
        }
    }
}
