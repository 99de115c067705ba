/*
 * Checks the profile screen. It covers what the screen shows for a premium user with one bottle,
 * one favorite and one follow, the retry after a failed load, and that logout clears the stored
 * tokens so a new start shows the login screen.
 */
package cc.dorriro.slurp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.auth.AuthManager
import cc.dorriro.slurp.data.auth.AuthState
import cc.dorriro.slurp.data.auth.AuthStateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest : AppTest() {
    private val ana = stub.addUser("ana", "secret", "Ana Dupont")
    private val bob = stub.addUser("bob", "secret", "Bob Martin")
    private val anas = stub.addBottle(ana.id, "Cuvée Ana", "4", null, 1)

    @Test
    fun profileShowsTheUserTheirCountsAndOwnBottlesAndThePremiumBadge() {
        stub.addBottle(bob.id, "Château Bob", "3", null, 2)
        // One own bottle, one favorite and one followed user, so each count below is 1.
        stub.profiles[0] = profileOf(ana.id).copy(premium = true, favorites = listOf(anas.id), following = listOf(bob.id))
        signIn("ana", "secret")
        clickText(R.string.profile)
        listOf("Ana Dupont", text(R.string.counts, 1, 1, 1), "Cuvée Ana", text(R.string.premium_member)).forEach { waitForText(it) }
        // Bob's bottle is on the server but is not among ana's own bottles.
        compose.onNode(hasText("Château Bob")).assertDoesNotExist()
        clickIcon(R.string.logout)
        logIn("bob", "secret")
        clickText(R.string.profile)
        waitForText("Bob Martin")
        compose.onNode(hasText(text(R.string.premium_member))).assertDoesNotExist()
    }

    @Test
    fun errorShowsRetryThatLoadsOnceTheServerIsBack() {
        signIn("ana", "secret")
        // Stopped after sign-in, the server fails the profile load, which shows the retry button.
        stub.stop()
        clickText(R.string.profile)
        waitFor(hasText(text(R.string.retry)) and hasClickAction())
        stub.start()
        clickText(R.string.retry)
        waitForText("Ana Dupont")
    }

    @Test
    fun logoutShowsTheLoginScreenAndANewStartAsksForSignIn() {
        // Signs in without the UI, so the app starts with stored tokens and goes straight to the
        // main screen.
        runBlocking { AuthManager(context).login("ana", "secret") }
        start()
        waitForMainApp()
        clickText(R.string.profile)
        clickIcon(R.string.logout)
        waitFor(hasText(text(R.string.login)) and hasClickAction())
        assertFalse(AuthManager(context).hasStoredTokensSync())
        // A second start with no stored tokens asks for sign-in again.
        start()
        waitFor(hasText(text(R.string.login)) and hasClickAction())
        assertEquals(AuthState.Unauthenticated, AuthStateManager.authState.value)
    }
}
