/*
 * Stand-in for androidx.core's ContextCompat, which is not served here: the permission check and
 * the foreground service start, handing on to the framework's Context.
 */
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
