/*
 * Shows the bottle search. A text field and a row of category chips feed SearchViewModel.search,
 * and the list below follows the view model's SearchUiState. The query and the selected category
 * live in saved local state. choose is the one path that updates both and starts a search, so the
 * field searches with the chosen category and each chip searches with the current text.
 * Categories, profiles and the user's profile come from the view model's flows and are only passed
 * on to each BottleCard. Errors from favorite changes are shown in a snackbar.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cc.dorriro.slurp.R
import cc.dorriro.slurp.ui.viewmodel.SearchUiState
import cc.dorriro.slurp.ui.viewmodel.SearchViewModel
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(viewModel: SearchViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val profiles by viewModel.profiles.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var categoryId by rememberSaveable { mutableStateOf<Int?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Ends with Unit so the lambda is (String) -> Unit instead of returning the launched Job.
    val onError = { message: String -> scope.launch { showErrorSnackbar(snackbarHostState, message) }; Unit }
    val choose = { text: String, category: Int? ->
        query = text
        categoryId = category
        viewModel.search(text, category)
    }
    // Keyed on Unit, bottles load once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadBottles() }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.padding(padding)) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, { choose(it, categoryId) }, Modifier.weight(1f),
                    label = { Text(stringResource(R.string.search)) }, singleLine = true)
                // Clearing resets both local values and calls clear rather than search.
                IconButton({ query = ""; categoryId = null; viewModel.clear() }) {
                    Icon(Icons.Filled.Clear, stringResource(R.string.clear))
                }
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The all-categories chip is selected exactly when no category id is chosen;
                // picking it searches the current text with a null category.
                FilterChip(categoryId == null, { choose(query, null) }, { Text(stringResource(R.string.all_categories)) })
                categories.forEach { FilterChip(categoryId == it.id, { choose(query, it.id) }, { Text(it.name) }) }
            }
            // Copied into a local val so the is-checks can smart cast, which a delegated property
            // does not allow. In Success, a card shows as a favorite only when the user's profile
            // is loaded and lists the bottle id. Toggling calls addFavorite or removeFavorite with
            // a no-op success callback and onError.
            when (val state = uiState) {
                SearchUiState.Idle -> Text(stringResource(R.string.search_hint), Modifier.padding(16.dp))
                SearchUiState.Loading -> Progress()
                is SearchUiState.Error -> Text(state.message, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
                is SearchUiState.Success -> BottleList(state.bottles) { bottle ->
                    BottleCard(
                        bottle, categories, profiles,
                        isFavorite = userProfile?.favorites?.contains(bottle.id) == true,
                        onFavoriteChange = { on ->
                            (if (on) viewModel::addFavorite else viewModel::removeFavorite)(bottle.id, {}, onError)
                        }
                    )
                }
            }
        }
    }
}
