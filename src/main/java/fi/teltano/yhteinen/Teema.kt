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
    // The dark scheme overrides background and surface. Any roles not set here keep Material 3's
    // dark defaults.
    val scheme = if (tumma) {
        darkColorScheme(
            primary = Varit.vaalea,
            onPrimary = Varit.tumma,
            secondary = Varit.oranssi,
            background = Varit.tumma,
            onBackground = Color.White,
            surface = Varit.tumma,
            onSurface = Color.White,
        )
    } else {
        // The light scheme leaves background and surface at Material 3's light defaults.
        lightColorScheme(
            primary = Varit.metsa,
            onPrimary = Color.White,
            secondary = Varit.oranssi,
            onSecondary = Color.White,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
