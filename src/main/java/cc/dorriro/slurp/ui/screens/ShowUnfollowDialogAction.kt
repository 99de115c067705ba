/*
 * Action that sets showUnfollowDialog to its profile; Compose readers of that state then
 * recompose.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.runtime.MutableState
import cc.dorriro.slurp.data.model.Profile

class ShowUnfollowDialogAction(private val profile: Profile, private val showUnfollowDialog: MutableState<Profile?>) : () -> Unit {
    override fun invoke() {
        showUnfollowDialog.value = profile
    }
}
