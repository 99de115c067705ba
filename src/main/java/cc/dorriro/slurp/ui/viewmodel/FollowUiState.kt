package cc.dorriro.slurp.ui.viewmodel

/**
 * UI state for follow operations
 */
sealed class FollowUiState {
    object Loading : FollowUiState()
    /**
     * Success holds only a message text; the lists themselves come from the ViewModel's flows.
     */
    data class Success(val message: String) : FollowUiState()
    data class Error(val message: String) : FollowUiState()
}
