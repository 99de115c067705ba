/*
 * Drives the bottle form through the UI as ana. One test adds a bottle: the photo is picked
 * through a faked activity result, and the first save is refused for its empty name. The other
 * edits an existing bottle. Each test checks both the feed text and the bottle that the stub
 * server stored.
 */
package cc.dorriro.slurp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BottleFormTest : AppTest() {
    private val ana = stub.addUser("ana", "secret")

    @Test
    fun addedBottleShowsInTheFeedAndAnEmptyNameIsRefused() {
        signIn("ana", "secret")
        clickText(R.string.add)
        type(R.string.comment, "Tourbé")
        click(hasText("4") and hasClickAction())
        click(hasText("Whisky") and hasClickAction())
        val photo = Uri.parse("content://media/picked/1")
        // Backs the picked URI with three bytes on the shadow content resolver, so reading the
        // photo returns them.
        scenario!!.onActivity { shadowOf(it.contentResolver).registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3))) }
        clickText(R.string.pick_photo)
        answerStartedActivity(Intent().setData(photo))
        clickText(R.string.save)
        // The save with no name is refused with this message, and the form keeps its other values
        // for the next save.
        waitForText("Le nom est obligatoire.")
        type(R.string.name, "Islay 12")
        clickText(R.string.save)
        listOf("Islay 12", text(R.string.note_value, "4"), "Tourbé", "Whisky").forEach { waitForText(it) }
        val bottle = stub.bottles.single()
        // The note is stored as the text "4", while the category is id 4, the one shown as Whisky.
        assertEquals(listOf("Islay 12", "4", "Tourbé", 4, ana.id), listOf(bottle.name, bottle.note, bottle.comment, bottle.category, bottle.author))
    }

    @Test
    fun editedBottleChangesInTheFeed() {
        val bottle = stub.addBottle(ana.id, "Brouillon", "2", "Sec", 1)
        signIn("ana", "secret")
        clickIcon(R.string.edit, "Brouillon")
        waitFor(hasSetTextAction() and hasText("Brouillon"))
        compose.onNode(hasSetTextAction() and hasText("Brouillon")).performTextClearance()
        // Once cleared, the field no longer shows the old name and is found by its label text.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.name))).performTextInput("Grand Cru")
        click(hasText("5") and hasClickAction())
        clickText(R.string.save)
        waitForText("Grand Cru")
        waitForText(text(R.string.note_value, "5"))
        // Only name and note differ from the seeded bottle; id, comment, category and author are
        // unchanged.
        assertEquals(bottle.copy(name = "Grand Cru", note = "5"), stub.bottles.single())
    }
}
