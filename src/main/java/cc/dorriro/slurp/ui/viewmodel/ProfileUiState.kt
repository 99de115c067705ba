/*
 * UI states for a profile screen: loading, loaded data where me and profile may be null, or an
 * error message.
 */
package cc.dorriro.slurp.ui.viewmodel

import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Me
import cc.dorriro.slurp.data.model.Profile

sealed class ProfileUiState {
    object Loading : ProfileUiState()
    data class Success(
        val me: Me?,
        val profile: Profile?,
        val bottles: List<Bottle>
    ) : ProfileUiState()
    data class Error(val message: String) : ProfileUiState()
}
