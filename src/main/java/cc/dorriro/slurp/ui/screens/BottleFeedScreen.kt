package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.ui.theme.caveatFontFamily
import cc.dorriro.slurp.ui.viewmodel.BottleFeedUiState
import cc.dorriro.slurp.ui.viewmodel.BottleFeedViewModel
import kotlinx.coroutines.launch

@Composable
fun BottleFeedScreen(onEdit: (Int) -> Unit, viewModel: BottleFeedViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    val categories by viewModel.categoryRepository.categories.collectAsState()
    val profiles by viewModel.profileRepository.profiles.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Set while a delete runs, so that its failure is told apart from a failed load.
    var deleting by remember { mutableStateOf(false) }
    val onError = { message: String -> scope.launch { showErrorSnackbar(snackbarHostState, message) }; Unit }
    LaunchedEffect(Unit) { viewModel.loadBottles() }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.feed), Modifier.weight(1f), style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.primary, fontFamily = caveatFontFamily())
                IconButton(viewModel::refreshBottles) { Icon(Icons.Filled.Refresh, stringResource(R.string.refresh)) }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        when (val state = uiState) {
            BottleFeedUiState.Loading -> Progress(Modifier.padding(padding))
            is BottleFeedUiState.Error -> {
                LaunchedEffect(state) {
                    val afterDelete = deleting
                    deleting = false
                    if (afterDelete) showDeleteErrorSnackbar(snackbarHostState, state.message)
                    else showErrorSnackbar(snackbarHostState, state.message)
                }
                Column(Modifier.padding(padding).padding(16.dp)) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.padding(4.dp))
                    Button(viewModel::refreshBottles) { Text(stringResource(R.string.retry)) }
                }
            }
            is BottleFeedUiState.Success -> {
                LaunchedEffect(state) { deleting = false }
                BottleList(state.bottles, Modifier.padding(padding)) { bottle ->
                    val mine = bottle.author == AuthStateManager.currentUserId
                    BottleCard(
                        bottle, categories, profiles,
                        isFavorite = userProfile?.favorites?.contains(bottle.id) == true,
                        onFavoriteChange = { on ->
                            (if (on) viewModel::addFavorite else viewModel::removeFavorite)(bottle.id, {}, onError)
                        },
                        onEdit = if (mine) { { onEdit(bottle.id) } } else null,
                        onDelete = if (mine) {
                            { deleting = true; viewModel.deleteBottle(bottle.id.toString()) }
                        } else null
                    )
                }
            }
        }
    }
}
