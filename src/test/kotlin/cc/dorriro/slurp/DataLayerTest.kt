/*
 * Tests the auth and repository layers without any screen, talking to ApiStub at its address.
 * resetAppState gives each test fresh repositories and no stored tokens. The tests cover token
 * storage, refresh of an expired access token, a refused refresh, a wrong password, two follows in
 * a row and paged reads.
 */
package cc.dorriro.slurp

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.auth.AuthManager
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.repository.BottleRepository
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository
import cc.dorriro.slurp.stubs.ApiStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    /**
     * Two items per page makes the repositories follow pages: five bottles come in three pages (2,
     * 2, 1) and four profiles in two.
     */
    private val stub = ApiStub(pageSize = 2)
    private lateinit var auth: AuthManager

    @Before
    fun setUp() {
        System.setProperty("slurp.api.url", stub.start())
        auth = AuthManager(ApplicationProvider.getApplicationContext())
        resetAppState(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun storedTokensAreSeenUntilCleared() = runBlocking {
        assertFalse(auth.hasStoredTokensSync())
        auth.saveTokens("access", "refresh")
        assertTrue(auth.hasStoredTokensSync())
        assertEquals("access", auth.getCachedAccessToken())
        auth.clearTokens()
        assertFalse(auth.hasStoredTokensSync())
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        stub.addUser("ana", "secret")
        // Tokens issued now last 1 ms; the 5 ms sleep below makes sure this access token has
        // expired before getMe.
        stub.accessTokenLifetimeMillis = 1
        assertTrue(auth.login("ana", "secret").isSuccess)
        val firstRefresh = auth.getRefreshToken()
        // Tokens from the refresh last a full minute, so the retried call is not refused again.
        stub.accessTokenLifetimeMillis = 60_000
        Thread.sleep(5)
        val me = auth.apiService.getMe()
        assertEquals(200, me.code())
        assertEquals("ana", me.body()!!.currentUser)
        // The refresh also replaced the stored refresh token.
        assertTrue(auth.getRefreshToken() != firstRefresh)
    }

    @Test
    fun refusedRefreshClearsTheStoredTokens() = runBlocking {
        // Neither token is known to the server: getMe gets 401, the refresh is refused, and both
        // tokens are dropped.
        auth.saveTokens("stale-access", "unknown-refresh")
        assertEquals(401, auth.apiService.getMe().code())
        assertNull(auth.getAccessToken())
        assertFalse(auth.hasStoredTokensSync())
    }

    @Test
    fun wrongPasswordIsRefusedAndStoresNothing() = runBlocking {
        stub.addUser("ana", "secret")
        assertTrue(auth.login("ana", "wrong").isFailure)
        assertFalse(auth.hasStoredTokensSync())
    }

    @Test
    fun followsInARowAreAllKept() = runBlocking {
        val (ana, bob, carl) = listOf("ana", "bob", "carl").map { stub.addUser(it, "pw") }
        // initialize comes first; the getAuthManager()!! below would throw on null.
        AuthStateManager.initialize(ApplicationProvider.getApplicationContext())
        AuthStateManager.getAuthManager()!!.login("ana", "pw")
        val profiles = ProfileRepository.getInstance()
        profiles.fetchProfiles()
        val me = stub.profiles.first { it.user == ana.id }.id
        profiles.followUser(me, bob.id)
        profiles.followUser(me, carl.id)
        // The second follow adds to the first instead of replacing it, and the order of the calls
        // is kept.
        assertEquals(listOf(bob.id, carl.id), stub.profiles.first { it.id == me }.following)
    }

    @Test
    fun repositoriesReadEveryPage() = runBlocking {
        repeat(4) { stub.addUser("user$it", "pw") }
        repeat(5) { stub.addBottle(1, "Bouteille $it", "3", null, 1) }
        AuthStateManager.initialize(ApplicationProvider.getApplicationContext())
        AuthStateManager.getAuthManager()!!.login("user0", "pw")
        assertEquals(5, BottleRepository.getInstance().fetchBottles().getOrThrow().size)
        assertEquals(4, ProfileRepository.getInstance().fetchProfiles().getOrThrow().size)
        // Categories are compared whole with the stub's own list, so every page must be read, in
        // order.
        assertEquals(stub.categories, CategoryRepository.getInstance().fetchCategories().getOrThrow())
    }
}
