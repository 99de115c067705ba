/*
 * Searches three of ana's bottles. Text matches names and comments in any case, and a category
 * chip narrows the results together with the text. Two of the bottles are in category 1, shown as
 * Vin rouge.
 */
package cc.dorriro.slurp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.repository.BottleRepository
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchTest : AppTest() {
    private val ana = stub.addUser("ana", "secret")
    private val cherry = stub.addBottle(ana.id, "Château Rouge", "4", "Notes de CERISE", 1)
    private val dry = stub.addBottle(ana.id, "Blanc Sec", "3", "agrumes", 2)
    private val light = stub.addBottle(ana.id, "Rouge Léger", "2", "léger et frais", 1)
    private val names = listOf(cherry.name, dry.name, light.name)

    private fun openSearch() {
        signIn("ana", "secret")
        clickText(R.string.search)
        names.forEach { waitForText(it) }
        // Waits for all three bottles to be in the repository, not just on screen, before typing.
        until { BottleRepository.getInstance().bottles.value.size == 3 }
    }

    /**
     * Each expected name must appear, and every other name must be gone.
     */
    private fun shows(vararg expected: String) {
        expected.forEach { waitForText(it) }
        (names - expected.toSet()).forEach { gone(hasText(it)) }
    }

    @Test
    fun textFindsOneBottleAndItsFavoriteIsKept() {
        openSearch()
        // Only the comment Notes de CERISE matches, so case is ignored and comments are searched.
        type(R.string.search, "cerise")
        shows(cherry.name)
        clickIcon(R.string.favorite, cherry.name)
        until { profileOf(ana.id).favorites == listOf(cherry.id) }
    }

    @Test
    fun categoryAndTextNarrowTogether() {
        openSearch()
        click(hasText("Vin rouge") and hasClickAction())
        shows(cherry.name, light.name)
        type(R.string.search, "FRAIS")
        shows(light.name)
        // Back on all categories, the text FRAIS still applies.
        click(hasText(text(R.string.all_categories)) and hasClickAction())
        shows(light.name)
        compose.onNode(hasSetTextAction() and hasText(text(R.string.search))).performTextClearance()
        // Only the name Blanc Sec contains sec.
        type(R.string.search, "sec")
        shows(dry.name)
    }
}
