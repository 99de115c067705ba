/*
 * Checks the feed as ana sees it, with bottles from her and from bob. It covers how a bottle is
 * shown, favorites toggled one after another, and deletes, including one the server refuses.
 */
package cc.dorriro.slurp

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FeedTest : AppTest() {
    private val ana = stub.addUser("ana", "secret", "Ana Dupont")
    private val bob = stub.addUser("bob", "secret", "Bob Martin")
    /**
     * Category ids are shown by name: 1 as Vin rouge and 3 as Bière, as the first test expects.
     * Ana's bottle has no comment.
     */
    private val bobs = stub.addBottle(bob.id, "Château Bob", "4", "Fruité", 1)
    private val anas = stub.addBottle(ana.id, "Cuvée Ana", "2", null, 3)

    @Test
    fun feedShowsBottlesWithCategoryAndAuthor() {
        signIn("ana", "secret")
        listOf("Château Bob", text(R.string.note_value, "4"), "Fruité", "Vin rouge", text(R.string.by_author, "Bob Martin"),
            "Cuvée Ana", "Bière", text(R.string.by_author, "Ana Dupont")).forEach { waitForText(it) }
    }

    @Test
    fun favoritesInARowAreAllKept() {
        signIn("ana", "secret")
        clickIcon(R.string.favorite, "Château Bob")
        clickIcon(R.string.favorite, "Cuvée Ana")
        // Sorted, because only which favorites are stored is checked, not their order.
        until { profileOf(ana.id).favorites.sorted() == listOf(bobs.id, anas.id) }
        // Reloaded, the feed shows the favorites from the user's profile.
        clickText(R.string.search)
        clickText(R.string.feed)
        waitForText("Château Bob")
        clickIcon(R.string.favorite, "Château Bob")
        until { profileOf(ana.id).favorites == listOf(anas.id) }
    }

    @Test
    fun ownBottleIsDeletedAndARefusedDeleteIsShown() {
        signIn("ana", "secret")
        clickIcon(R.string.delete, "Cuvée Ana")
        gone(hasText("Cuvée Ana"))
        waitForText("Château Bob")
        assertEquals(listOf(bobs), stub.bottles)
        val mine = stub.addBottle(ana.id, "Réserve Ana", "5", null, 2)
        // The bottle was added on the server after the feed loaded, so it shows only after a
        // refresh.
        clickIcon(R.string.refresh)
        waitFor(hasContentDescription(text(R.string.delete, "Réserve Ana")))
        // Handed to another user on the server meanwhile, so the server refuses the delete.
        stub.bottles[stub.bottles.indexOf(mine)] = mine.copy(author = bob.id)
        clickIcon(R.string.delete, "Réserve Ana")
        // The refusal reaches the user as text carrying the status code.
        waitForText("Failed to delete bottle: 403")
    }
}
