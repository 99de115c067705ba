/*
 * Holds stateless composable lambdas for the profile screen: a bold headline title, a logout icon,
 * a retry label and a premium badge row. Each lambda reads its text through stringResource and its
 * colors and type styles from MaterialTheme when it runs, so it only works when invoked inside a
 * composition. The receiver types decide where a lambda can be passed: retryLabel needs a slot
 * that supplies a RowScope, and premiumBadge needs one that supplies a ColumnScope.
 */
package cc.dorriro.slurp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.dorriro.slurp.R
import cc.dorriro.slurp.ui.theme.caveatFontFamily

// Stateless composable lambdas shared by the profile screen.
public object ComposableSingletonsProfileScreen {
  // Profile screen title.
  internal val title: @Composable () -> Unit = {
          Text(
              text = stringResource(R.string.profile),
              color = MaterialTheme.colorScheme.primary,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.headlineLarge,
              fontFamily = caveatFontFamily()
          )
      }

  // Logout action icon.
  internal val logoutIcon: @Composable () -> Unit = {
          Icon(
              imageVector = Icons.AutoMirrored.Filled.ExitToApp,
              contentDescription = stringResource(R.string.logout)
          )
      }

  // Retry button label.
  internal val retryLabel: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.retry))
      }

  // Premium member badge card content.
  internal val premiumBadge: @Composable ColumnScope.() -> Unit = {
          Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
              // The star's contentDescription is null, so accessibility services skip it and the
              // text label beside it carries the meaning.
              Icon(
                  imageVector = Icons.Default.Star,
                  contentDescription = null,
                  tint = MaterialTheme.colorScheme.primary
              )
              // Fixed 8dp gap that keeps the star and the label apart inside the vertically
              // centered row.
              Spacer(modifier = Modifier.width(8.dp))
              // The label takes the onPrimaryContainer color while the icon above uses primary, so
              // the two follow different theme color roles.
              Text(
                  text = stringResource(R.string.premium_member),
                  style = MaterialTheme.typography.labelLarge,
                  color = MaterialTheme.colorScheme.onPrimaryContainer
              )
          }
      }
}
