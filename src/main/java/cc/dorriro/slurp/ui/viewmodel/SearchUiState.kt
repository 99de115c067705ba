/*
 * The four states SearchScreen renders: before any search, loading, the bottles found, or an error
 * text.
 */
package cc.dorriro.slurp.ui.viewmodel

import cc.dorriro.slurp.data.model.Bottle

sealed class SearchUiState {
    object Idle : SearchUiState()
    object Loading : SearchUiState()
    data class Success(val bottles: List<Bottle>) : SearchUiState()
    data class Error(val message: String) : SearchUiState()
}
