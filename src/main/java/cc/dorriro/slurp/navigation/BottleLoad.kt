package cc.dorriro.slurp.navigation

import androidx.compose.runtime.MutableState
import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.ui.viewmodel.BottleFeedViewModel

/**
 * Looks up a bottle through the view model and puts it and a finished-loading flag into Compose
 * state. A null id changes neither state.
 */
internal suspend fun loadBottle(
    bottleId: Int?,
    viewModel: BottleFeedViewModel,
    bottleState: MutableState<Bottle?>,
    isLoadingState: MutableState<Boolean>
) {
    bottleId?.let { id ->
        val bottle = viewModel.getBottleById(id)
        bottleState.value = bottle
        isLoadingState.value = false
    }
}
