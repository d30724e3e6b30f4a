/*
 * Stand-in for androidx.activity's ComponentActivity, which is not served here: a framework
 * Activity that keeps the off-screen Compose scene that setContent makes, and its content.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    /** setContentin koostama näkymä: ajo piirtää sen PNG:ksi ja lähettää sille kosketukset. */
    var scene: ImageComposeScene? = null

    /** setContentille annettu sisältö, jonka testi voi koostaa omaan näkymäänsä. */
    var content: (@Composable () -> Unit)? = null
}
