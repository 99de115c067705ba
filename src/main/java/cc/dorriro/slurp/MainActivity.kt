package cc.dorriro.slurp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import cc.dorriro.slurp.data.auth.AuthState
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.navigation.AuthNavigation
import cc.dorriro.slurp.navigation.MainNavigation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialize reads the stored tokens with hasStoredTokensSync, which blocks.
        lifecycleScope.launch(Dispatchers.IO) { AuthStateManager.initialize(applicationContext) }
        setContent {
            MaterialTheme {
                val authState by AuthStateManager.authState.collectAsState()
                when (authState) {
                    AuthState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    AuthState.Authenticated -> MainNavigation()
                    AuthState.Unauthenticated, AuthState.TokenRefreshFailed -> AuthNavigation()
                }
            }
        }
    }
}
