package cc.dorriro.slurp

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.dorriro.slurp.data.auth.AuthManager
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.data.repository.BottleRepository
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.data.repository.ProfileRepository
import cc.dorriro.slurp.stubs.ApiStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Drops the process-wide state that one test leaves: the repositories (a lock held by a coroutine
 * of an ended test would block the next one), the tokens and the auth state.
 */
fun resetAppState(context: Context) {
    listOf(BottleRepository::class.java to "instance", CategoryRepository::class.java to "INSTANCE",
        ProfileRepository::class.java to "INSTANCE").forEach { (type, name) ->
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    runBlocking { AuthManager(context).clearTokens(); AuthStateManager.handleLogout() }
}

/**
 * Runs the app from MainActivity against the API stand-in, as a user would.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val stub = ApiStub()
    val context: Context = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startStub() {
        System.setProperty("slurp.api.url", stub.start())
        // The framework's credential service never answers under Robolectric.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        resetAppState(context)
    }

    @After
    fun stop() {
        scenario?.close()
        stub.stop()
    }

    fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits for a node; on a time-out, prints what the screen shows. */
    fun waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    /** Waits for a condition on the server's side, letting the app's main thread run meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    fun gone(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }

    fun click(matcher: SemanticsMatcher) {
        waitFor(matcher and hasClickAction())
        compose.onNode(matcher and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun clickText(id: Int, vararg args: Any) = click(hasText(text(id, *args)))

    fun clickIcon(id: Int, vararg args: Any) = click(hasContentDescription(text(id, *args)))

    fun type(label: Int, value: String) {
        waitFor(hasSetTextAction() and hasText(text(label)))
        compose.onNode(hasSetTextAction() and hasText(text(label))).performTextInput(value)
    }

    /** Waits for the main app and for the signed-in user that it loads after sign-in. */
    fun waitForMainApp() {
        waitFor(hasText(text(R.string.follow)) and hasClickAction())
        until { AuthStateManager.currentUserProfileId != 0 }
    }

    /** Hands the result to the activity that the app started for one, as the device would. */
    fun answerStartedActivity(result: Intent) {
        compose.waitForIdle()
        scenario!!.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
    }

    fun profileOf(userId: Int) = stub.profiles.first { it.user == userId }

    /** Starts the app and signs in with typed credentials. */
    fun signIn(username: String, password: String) {
        start()
        logIn(username, password)
    }

    /** Signs in from the login screen shown. */
    fun logIn(username: String, password: String) {
        type(R.string.username, username)
        type(R.string.password, password)
        clickText(R.string.login)
        waitForMainApp()
    }
}
