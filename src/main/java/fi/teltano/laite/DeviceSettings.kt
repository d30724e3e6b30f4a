/*
 * Stores the device's pairing, tracking flag and low-battery flag in a private preferences file.
 * Each property reads the file on every get and writes it on every set, so values last across
 * restarts.
 */
package fi.teltano.laite

import android.content.Context
import androidx.core.content.edit
import fi.teltano.yhteinen.PairingCode

/**
 * Laitteen omat asetukset SharedPreferences-tiedostossa: liitos,
 * seuranta-tila ja alhaisen akun varoitus -valinta.
 */
class DeviceSettings(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("laite", Context.MODE_PRIVATE)

    /**
     * Stored as toText output and parsed back against the build's GPS host; a missing key reads as
     * null.
     */
    var pairing: PairingCode?
        get() = prefs.getString(KEY_PAIRING, null)?.let { PairingCode.parse(it, BuildConfig.GPS_HOST) }
        set(value) = prefs.edit { putString(KEY_PAIRING, value?.toText()) }

    var trackingEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRACKING, false)
        set(value) = prefs.edit { putBoolean(KEY_TRACKING, value) }

    var lowBattery: Boolean
        get() = prefs.getBoolean(KEY_LOW_BATTERY, false)
        set(value) = prefs.edit { putBoolean(KEY_LOW_BATTERY, value) }

    private companion object {
        const val KEY_PAIRING = "liitos"
        const val KEY_TRACKING = "seuranta"
        const val KEY_LOW_BATTERY = "akku_vahissa"
    }
}
