/*
 * Follows users by scanning QR codes. Each scan is answered with an activity result whose
 * SCAN_RESULT extra holds the code. The tests cover two scans in a row, a code that is not a user
 * id, and an unfollow behind a confirmation.
 */
package cc.dorriro.slurp

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.repository.ProfileRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FollowTest : AppTest() {
    private val ana = stub.addUser("ana", "secret")
    private val bob = stub.addUser("bob", "secret", "Bob Martin")
    private val carl = stub.addUser("carl", "secret", "Carl Petit")

    private fun scan(code: String) {
        // Waits until the repository holds the signed-in user's profile before starting a scan.
        until { ProfileRepository.getInstance().getProfileById(AuthStateManager.currentUserProfileId) != null }
        clickText(R.string.scan)
        // The code is the user id as text, put where the scan result is read from.
        answerStartedActivity(Intent().putExtra("SCAN_RESULT", code))
    }

    @Test
    fun scannedUsersAreFollowedAndListed() {
        signIn("ana", "secret")
        clickText(R.string.follow)
        scan(bob.id.toString())
        waitForText("Bob Martin")
        scan(carl.id.toString())
        waitForText("Carl Petit")
        until { profileOf(ana.id).following == listOf(bob.id, carl.id) }
    }

    @Test
    fun codeThatIsNotAUserIdIsRefused() {
        signIn("ana", "secret")
        clickText(R.string.follow)
        scan("abc")
        waitForText(text(R.string.invalid_qr_code))
        assertEquals(emptyList<Int>(), profileOf(ana.id).following)
    }

    @Test
    fun unfollowAfterConfirmKeepsTheOthers() {
        // Writes ana's profile, already following bob and carl, into the first slot of the stub's
        // profile list before the app starts.
        stub.profiles[0] = profileOf(ana.id).copy(following = listOf(bob.id, carl.id))
        signIn("ana", "secret")
        clickText(R.string.follow)
        waitForText("Carl Petit")
        clickIcon(R.string.unfollow, "Bob Martin")
        clickText(R.string.confirm)
        waitForText("Utilisateur supprimé")
        gone(hasText("Bob Martin"))
        waitForText("Carl Petit")
        // Only bob was removed; carl stays followed.
        assertEquals(listOf(carl.id), profileOf(ana.id).following)
    }
}
