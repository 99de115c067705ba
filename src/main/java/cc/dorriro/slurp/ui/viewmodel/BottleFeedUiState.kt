/*
 * Bottle feed screen state: loading, a loaded list of bottles, or an error message.
 */
package cc.dorriro.slurp.ui.viewmodel

import cc.dorriro.slurp.data.model.Bottle

sealed class BottleFeedUiState {
    object Loading : BottleFeedUiState()
    data class Success(val bottles: List<Bottle>) : BottleFeedUiState()
    data class Error(val message: String) : BottleFeedUiState()
}
