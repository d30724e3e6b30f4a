/*
 * Stand-in for androidx.activity-compose's setContent, which is not served here: the content is
 * composed off screen in Compose for desktop's ImageComposeScene, sized from the display metrics.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    this.content = content
    scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), content = content)
}
