/*
 * Builds a font family from the single bundled caveat font resource.
 */
package cc.dorriro.slurp.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import cc.dorriro.slurp.R

fun caveatFontFamily(): FontFamily = FontFamily(Font(R.font.caveat))
