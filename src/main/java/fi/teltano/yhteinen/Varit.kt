/*
 * Keeps the app's shared Compose colours in one object as fixed, fully opaque ARGB constants for
 * reuse.
 */
package fi.teltano.yhteinen

import androidx.compose.ui.graphics.Color

/**
 * Sovelluksen yhteiset värit.
 */
object Varit {

    val Metsa = Color(0xFF1F4D3A)

    val Oranssi = Color(0xFFC2410C)

    val Tumma = Color(0xFF15201A)

    val Vaalea = Color(0xFFDCE8DF)

    val Harmaa = Color(0xFF9CA3AF)

    val Vihrea = Color(0xFF4ADE80)
}
