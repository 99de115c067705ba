package cc.dorriro.slurp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import cc.dorriro.slurp.data.auth.AuthState
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.navigation.AuthNavigation
import cc.dorriro.slurp.navigation.MainNavigation
import cc.dorriro.slurp.ui.screens.Progress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialize reads the stored tokens with hasStoredTokensSync, which blocks. It gets the
        // activity, which the stored-password picker of the automatic sign-in opens over.
        lifecycleScope.launch(Dispatchers.IO) { AuthStateManager.initialize(this@MainActivity) }
        setContent {
            MaterialTheme {
                val authState by AuthStateManager.authState.collectAsState()
                when (authState) {
                    AuthState.Loading -> Progress()
                    AuthState.Authenticated -> MainNavigation()
                    AuthState.Unauthenticated, AuthState.TokenRefreshFailed -> AuthNavigation()
                }
            }
        }
    }
}
