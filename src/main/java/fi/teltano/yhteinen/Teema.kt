/*
 * Picks one of two Material3 colour schemes from the tumma flag and passes it, with the content,
 * to MaterialTheme.
 */
package fi.teltano.yhteinen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sovelluksen väriteema omista väreistä ([Varit]). Typografia on oletus.
 *
 * [tumma] valitsee tumman värimaailman.
 */
@Composable
fun SeurantaTeema(tumma: Boolean = false, content: @Composable () -> Unit) {
    val scheme = if (tumma) {
        // Background and surface both use Varit.Tumma with white text on top. Roles not named here
        // keep the darkColorScheme defaults.
        darkColorScheme(
            primary = Varit.Vaalea,
            onPrimary = Varit.Tumma,
            secondary = Varit.Oranssi,
            background = Varit.Tumma,
            onBackground = Color.White,
            surface = Varit.Tumma,
            onSurface = Color.White,
        )
    } else {
        // Only four roles are set here. Background, surface and their text colours come from the
        // lightColorScheme defaults.
        lightColorScheme(
            primary = Varit.Metsa,
            onPrimary = Color.White,
            secondary = Varit.Oranssi,
            onSecondary = Color.White,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
