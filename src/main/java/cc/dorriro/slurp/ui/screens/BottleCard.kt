package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.dorriro.slurp.R
import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Category
import cc.dorriro.slurp.data.model.Profile

/**
 * One bottle with its note, comment, category and author. The favorite toggle shows when
 * isFavorite is known; edit and delete show when given.
 */
@Composable
fun BottleCard(
    bottle: Bottle,
    categories: List<Category>,
    profiles: List<Profile>,
    isFavorite: Boolean? = null,
    onFavoriteChange: (Boolean) -> Unit = {},
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(bottle.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.note_value, bottle.note))
                bottle.comment?.takeIf { it.isNotBlank() }?.let { Text(it) }
                categories.find { it.id == bottle.category }?.let {
                    Text(it.name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                }
                profiles.find { it.user == bottle.author }?.display?.let {
                    Text(stringResource(R.string.by_author, it), style = MaterialTheme.typography.labelMedium)
                }
            }
            if (isFavorite != null) {
                IconToggleButton(isFavorite, onFavoriteChange) {
                    Icon(
                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = stringResource(R.string.favorite, bottle.name),
                        tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline
                    )
                }
            }
            onEdit?.let { IconButton(it) { Icon(Icons.Filled.Edit, stringResource(R.string.edit, bottle.name)) } }
            onDelete?.let { IconButton(it) { Icon(Icons.Filled.Delete, stringResource(R.string.delete, bottle.name)) } }
        }
    }
}

/**
 * A lazy list of bottles keyed by id, after what header adds.
 */
@Composable
fun BottleList(
    bottles: List<Bottle>,
    modifier: Modifier = Modifier,
    header: LazyListScope.() -> Unit = {},
    card: @Composable (Bottle) -> Unit
) {
    LazyColumn(modifier.fillMaxSize()) {
        header()
        // The key is the bottle's id, never null.
        @Suppress("UNCHECKED_CAST")
        val key = ItemKeyAt({ (it as Bottle).id }, bottles) as (Int) -> Any
        items(bottles.size, key, ItemContentTypeAt(NullItemKey, bottles)) {
            card(bottles[it])
        }
    }
}

@Composable
fun Progress(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
