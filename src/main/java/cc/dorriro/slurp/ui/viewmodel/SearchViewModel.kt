/*
 * Backs a bottle search screen. It starts repository fetches when created, loads bottles from the
 * API into a UI state flow, filters the repository's cached bottles for searches, and adds or
 * removes favorites for the current user. loadBottles and search both move uiState to Loading,
 * then to Success or Error. userProfile is set by loadBottles and by favorite changes. search
 * filters bottleRepository.bottles, not the list loadBottles puts in uiState, so its results
 * depend on that cache having been filled.
 */
package cc.dorriro.slurp.ui.viewmodel

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Category
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.data.repository.BottleRepository
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * The three repositories come from getInstance, and the categories, profiles and bottles flows
     * below pass their state straight through without copying it here.
     */
    private val categoryRepository: CategoryRepository = CategoryRepository.getInstance()
    private val profileRepository: ProfileRepository = ProfileRepository.getInstance()
    private val bottleRepository: BottleRepository = BottleRepository.getInstance()
    
    /**
     * Starts as Idle, and clear() puts it back there.
     */
    private val _uiState = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    
    /**
     * Stays null until loadBottles fetches the profile or a favorite change returns an updated
     * one.
     */
    private val _userProfile = MutableStateFlow<Profile?>(null)
    val userProfile: StateFlow<Profile?> = _userProfile.asStateFlow()
    
    // Expose repository data
    val categories: StateFlow<List<Category>> = categoryRepository.categories
    val profiles: StateFlow<List<Profile>> = profileRepository.profiles
    val bottles: StateFlow<List<Bottle>> = bottleRepository.bottles
    
    init {
        // Load initial data using repositories
        loadData()
    }
    
    fun loadData() {
        // The three fetches run one after another in one coroutine with no catch, so an exception
        // in one stops the fetches after it.
        viewModelScope.launch {
            // Load data using repositories
            categoryRepository.fetchCategories()
            profileRepository.fetchProfiles()
            bottleRepository.fetchBottles()
        }
    }
    
    fun loadBottles() {
        viewModelScope.launch {
            try {
                // Loading is set before the auth check, so a missing auth manager moves the state
                // straight from Loading to Error.
                _uiState.value = SearchUiState.Loading
                
                val authManager = AuthStateManager.getAuthManager()
                if (authManager == null) {
                    _uiState.value = SearchUiState.Error("Authentication service not available")
                    return@launch
                }
                
                val response = authManager.apiService.getBottles()
                if (response.isSuccessful) {
                    // A successful response with no body gives an empty list and still ends in
                    // Success.
                    val bottles = response.body()?.results ?: emptyList()
                    
                    // Refresh profiles when any bottle has an author
                    val authorIds = bottles.map { it.author }.distinct()
                    // The author ids only decide whether to refresh, and they are not passed on.
                    // Any non-empty bottle list triggers one full fetchProfiles call.
                    if (authorIds.isNotEmpty()) {
                        try {
                            profileRepository.fetchProfiles()
                        } catch (e: Exception) {
                            Log.d("ProfileFetch", "Failed to fetch profiles: ${e.message}")
                        }
                    }
                    
                    // Refresh categories
                    try {
                        categoryRepository.fetchCategories()
                    } catch (e: Exception) {
                        // Categories are optional, don't fail if they don't load
                        Log.d("CategoryFetch", "Failed to fetch categories: ${e.message}")
                    }
                    
                    // Fetch the current user's profile
                    try {
                        val userId = AuthStateManager.currentUserProfileId
                        // A failure here is only logged, and the bottle list is still published.
                        val userProfileResponse = authManager.apiService.getProfile(userId)
                        if (userProfileResponse.isSuccessful) {
                            // A null body fails this cast and throws, and the catch below logs it,
                            // so _userProfile keeps its old value.
                            _userProfile.value = userProfileResponse.body() as Profile
                        }
                    } catch (e: Exception) {
                        // User profile is optional, don't fail if it doesn't load
                        Log.d("ProfileFetch", "Failed to fetch user profile: ${e.message}")
                    }
                    
                    // Success carries the list from this API response, not the repository cache.
                    _uiState.value = SearchUiState.Success(bottles)
                } else {
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    // Example: a 404 with body "Not found" becomes "Failed to load bottles: 404 -
                    // Not found".
                    _uiState.value = SearchUiState.Error("Failed to load bottles: ${response.code()} - $errorBody")
                }
            } catch (e: Exception) {
                _uiState.value = SearchUiState.Error("Network error: ${e.message ?: "Unknown error"}")
            }
        }
    }
    
    fun search(query: String, categoryId: Int? = null) {
        viewModelScope.launch {
            try {
                _uiState.value = SearchUiState.Loading
                
                // The auth manager is required even though the filtering below uses only the
                // cached list, so search reports Error when it is null.
                val authManager = AuthStateManager.getAuthManager()
                if (authManager == null) {
                    _uiState.value = SearchUiState.Error("Authentication service not available")
                    return@launch
                }
                
                // Client-side search over the cached bottles
                val allBottles = bottleRepository.bottles.value
                // A bottle passes only if it matches both the query and the category. Example:
                // query "oak" keeps a bottle named "Oak Cask" or one whose comment contains "OAK".
                // A bottle with a null comment can match only by name. A blank query with
                // categoryId 3 keeps every bottle whose category is 3.
                val filteredBottles = allBottles.filter { bottle ->
                    val matchesQuery = query.isBlank() || 
                        bottle.name.contains(query, ignoreCase = true) ||
                        bottle.comment?.contains(query, ignoreCase = true) == true
                    
                    val matchesCategory = categoryId == null || bottle.category == categoryId
                    
                    matchesQuery && matchesCategory
                }
                
                _uiState.value = SearchUiState.Success(filteredBottles)
            } catch (e: Exception) {
                _uiState.value = SearchUiState.Error("Search failed: ${e.message}")
            }
        }
    }
    
    fun addFavorite(bottleId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val userId = AuthStateManager.currentUserProfileId
                
                // Use repository to add favorite
                val updatedProfile = profileRepository.addFavorite(userId, bottleId)
                // A null result goes to onError without an exception, and _userProfile keeps its
                // previous value.
                if (updatedProfile != null) {
                    _userProfile.value = updatedProfile
                    
                    // Update the AuthStateManager to keep it in sync
                    AuthStateManager.refreshProfile()
                    
                    onSuccess()
                } else {
                    onError("Failed to add favorite")
                }
            } catch (e: Exception) {
                // Any exception, including one from onSuccess itself, is reported through onError
                // with a "Network error" prefix.
                onError("Network error: ${e.message}")
            }
        }
    }
    
    fun removeFavorite(bottleId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val userId = AuthStateManager.currentUserProfileId
                
                // Use repository to remove favorite
                val updatedProfile = profileRepository.removeFavorite(userId, bottleId)
                if (updatedProfile != null) {
                    _userProfile.value = updatedProfile
                    
                    // Update the AuthStateManager to keep it in sync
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
    
    fun clear() {
        // Only uiState is reset; userProfile and the repository data are left unchanged.
        _uiState.value = SearchUiState.Idle
    }
}
