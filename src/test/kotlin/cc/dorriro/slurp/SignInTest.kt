/*
 * Drives sign-in through the launched app: each test seeds accounts through stub, works the
 * screens with the typing, clicking and waiting helpers from AppTest, and checks the result on
 * screen, in AuthStateManager.authState or through AuthManager's stored tokens. The cases are a
 * refused password, typed and saved-password sign-in, a store error reported by LoginViewModel, a
 * session restored from stored tokens, and registration that first fails on a mismatched
 * confirmation.
 */
package cc.dorriro.slurp

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.auth.AuthManager
import cc.dorriro.slurp.data.auth.AuthState
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.ui.viewmodel.LoginUiState
import cc.dorriro.slurp.ui.viewmodel.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test
    fun startShowsTheLoginScreenAndAWrongPasswordIsRefused() {
        stub.addUser("ana", "secret")
        start()
        // Requiring a click action as well as the label picks the login button rather than any
        // other node that shows the same text.
        waitFor(hasText(text(R.string.login)) and hasClickAction())
        type(R.string.username, "ana")
        type(R.string.password, "wrong")
        clickText(R.string.login)
        waitForText(text(R.string.login_failed))
        // A refused password must leave no tokens behind, so the user stays signed out.
        assertFalse(AuthManager(context).hasStoredTokensSync())
    }

    @Test
    fun typedSignInOpensTheMainAppAndSavesThePassword() {
        stub.addUser("ana", "secret")
        signIn("ana", "secret")
        assertTrue(AuthManager(context).hasStoredTokensSync())
        // Signed out on the server side only: the saved password signs in again from the button.
        runBlocking { AuthManager(context).clearTokens() }
        // The first activity is closed and handleLogout runs before start(), so the final
        // assertEquals reads AuthStateManager.authState after the relaunch.
        scenario?.close()
        runBlocking { AuthStateManager.handleLogout() }
        start()
        waitForMainApp()
        assertEquals(AuthState.Authenticated, AuthStateManager.authState.value)
    }

    @Test
    fun savedPasswordButtonSignsIn() {
        stub.addUser("ana", "secret")
        signIn("ana", "secret")
        clickText(R.string.profile)
        clickIcon(R.string.logout)
        clickText(R.string.login_saved_password)
        waitForMainApp()
        assertTrue(AuthManager(context).hasStoredTokensSync())
    }

    @Test
    fun passwordStoreErrorIsShownAsAFailedLogin() {
        AuthStateManager.initialize(context)
        // The view model is built with no activity, and the cast needs context to be the
        // Application.
        val viewModel = LoginViewModel(context as Application)
        // The store has no activity to open its prompt over, so it answers with an error.
        viewModel.login(context)
        // login returns before its work ends, so the state is polled until it leaves Loading.
        until { viewModel.uiState.value !is LoginUiState.Loading }
        assertEquals(LoginUiState.Error(text(R.string.login_failed)), viewModel.uiState.value)
    }

    @Test
    fun storedTokensRestoreTheSessionWithoutSignIn() {
        stub.addUser("ana", "secret")
        // Tokens are obtained directly through AuthManager before launch, so the main app must
        // appear with no sign-in step.
        runBlocking { AuthManager(context).login("ana", "secret") }
        start()
        waitForMainApp()
    }

    @Test
    fun registerSignsTheNewUserIn() {
        start()
        clickText(R.string.register)
        type(R.string.username, "bob")
        type(R.string.email, "bob@example.org")
        type(R.string.first_name, "Bob")
        type(R.string.last_name, "Martin")
        type(R.string.password, "pw1")
        type(R.string.password_confirm, "pw2")
        clickText(R.string.register)
        // A literal rather than a resource, because this is the mismatch text that the API stub's
        // register returns.
        waitForText("Les mots de passe ne correspondent pas.")
        // The confirmation field is cleared first so that it holds only pw1 after retyping.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.password_confirm))).performTextClearance()
        type(R.string.password_confirm, "pw1")
        clickText(R.string.register)
        waitForMainApp()
        // single() also checks that exactly one profile was created; its display joins the first
        // and last names.
        assertEquals("Bob Martin", stub.profiles.single().display)
        assertTrue(AuthManager(context).hasStoredTokensSync())
    }
}
