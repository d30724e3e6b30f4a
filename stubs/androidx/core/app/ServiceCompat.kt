/*
 * Stand-in for androidx.core's ServiceCompat, which is not served here: the foreground calls that
 * TrackingService makes, handing on to the framework's Service.
 */
package androidx.core.app

import android.app.Notification
import android.app.Service
import android.os.Build

object ServiceCompat {
    const val STOP_FOREGROUND_REMOVE = Service.STOP_FOREGROUND_REMOVE

    /** Palvelutyyppi annetaan vain Android 10:stä alkaen, kuten sen rajapinta vaatii. */
    fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType)
        } else {
            service.startForeground(id, notification)
        }
    }

    fun stopForeground(service: Service, flags: Int) = service.stopForeground(flags)
}
