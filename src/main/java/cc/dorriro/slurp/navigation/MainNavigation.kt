package cc.dorriro.slurp.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.ui.screens.AddBottleScreen
import cc.dorriro.slurp.ui.screens.BottleFeedScreen
import cc.dorriro.slurp.ui.screens.FollowScreen
import cc.dorriro.slurp.ui.screens.Progress
import cc.dorriro.slurp.ui.screens.ProfileScreen
import cc.dorriro.slurp.ui.screens.SearchScreen
import cc.dorriro.slurp.ui.viewmodel.BottleFeedViewModel
import kotlinx.coroutines.launch

private val tabs = listOf(
    Triple("feed", R.string.feed, Icons.Filled.Home),
    Triple("search", R.string.search, Icons.Filled.Search),
    Triple("add", R.string.add, Icons.Filled.Add),
    Triple("follow", R.string.follow, Icons.Filled.Person),
    Triple("profile", R.string.profile, Icons.Filled.AccountCircle)
)

/**
 * The signed-in app: a bottom bar over the feed, search, add, follow and profile screens, and the
 * edit route for one bottle.
 */
@Composable
fun MainNavigation() {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEach { (route, label, icon) ->
                NavigationBarItem(
                    selected = currentRoute == route,
                    onClick = { navController.navigate(route) { popUpTo("feed"); launchSingleTop = true } },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(stringResource(label)) }
                )
            }
        }
    }) { padding ->
        NavHost(navController, startDestination = "feed", modifier = Modifier.padding(padding)) {
            composable("feed") { BottleFeedScreen(onEdit = { navController.navigate("edit/$it") }) }
            composable("search") { SearchScreen() }
            composable("add") {
                AddBottleScreen(bottle = null, onDone = {
                    navController.navigate("feed") { popUpTo("feed") { inclusive = true } }
                })
            }
            composable("edit/{bottleId}", listOf(navArgument("bottleId") { type = NavType.IntType })) {
                EditBottleRoute(it.arguments?.getInt("bottleId"), onDone = { navController.popBackStack() })
            }
            composable("follow") { FollowScreen() }
            composable("profile") { ProfileScreen(onLogout = { scope.launch { mainAppLogout() } }) }
        }
    }
}

@Composable
private fun EditBottleRoute(bottleId: Int?, onDone: () -> Unit, viewModel: BottleFeedViewModel = viewModel()) {
    val bottleState = remember { mutableStateOf<Bottle?>(null) }
    val isLoadingState = remember { mutableStateOf(true) }
    LaunchedEffect(bottleId) { loadBottle(bottleId, viewModel, bottleState, isLoadingState) }
    val isLoading by isLoadingState
    if (isLoading) {
        Progress()
    } else {
        bottleState.value?.let { AddBottleScreen(bottle = it, onDone = onDone) }
            ?: Text(stringResource(R.string.bottle_not_found), Modifier.padding(16.dp))
    }
}
