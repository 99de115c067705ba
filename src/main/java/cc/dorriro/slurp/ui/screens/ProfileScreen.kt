package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.repository.CategoryRepository
import cc.dorriro.slurp.ui.viewmodel.ProfileUiState
import cc.dorriro.slurp.ui.viewmodel.ProfileViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onLogout: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val categories by CategoryRepository.getInstance().categories.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = ComposableSingletonsProfileScreen.title,
            actions = { IconButton(onLogout, content = ComposableSingletonsProfileScreen.logoutIcon) }
        )
    }) { padding ->
        when (val state = uiState) {
            ProfileUiState.Loading -> Progress(Modifier.padding(padding))
            is ProfileUiState.Error -> Column(Modifier.padding(padding).padding(16.dp)) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                Button(viewModel::loadProfile, content = ComposableSingletonsProfileScreen.retryLabel)
            }
            is ProfileUiState.Success -> BottleList(state.bottles, Modifier.padding(padding), header = {
                item {
                    Column(Modifier.padding(16.dp)) {
                        if (state.profile?.premium == true) {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                                content = ComposableSingletonsProfileScreen.premiumBadge
                            )
                        }
                        Text(state.profile?.display ?: state.me?.currentUser.orEmpty(), style = MaterialTheme.typography.headlineSmall)
                        state.me?.let { Text(stringResource(R.string.counts, it.bottles, it.favorites, it.following)) }
                    }
                }
            }) { bottle -> BottleCard(bottle, categories, emptyList()) }
        }
    }
}
