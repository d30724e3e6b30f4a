package fi.teltano.yhteinen

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Päätökset näytteistä: milloin näyte lähetetään ja millä välillä GPS:ltä pyydetään paikkaa.
 */
object SamplingPolicy {

    /**
     * This is the mean Earth radius in metres.
     */
    private const val EARTH_RADIUS_M = 6_371_008.8

    /** Nopeusraja, josta alkaen ollaan liikkeessä (m/s). */
    const val MOVING_SPEED_MPS = 0.7f

    /** Pienin siirtymä liikkeeksi; vähintään myös näytteiden tarkkuuksien summa. */
    const val MIN_MOVE_M = 15.0

    /** Tätä epätarkempi näyte lähetetään vain paikallaan-tahdilla. */
    const val MAX_ACCURACY_M = 100f

    /** Liikkeessä lähetys korkeintaan tämän välein. */
    const val MOVING_SEND_MS = 10_000L

    /** Paikallaan lähetys korkeintaan tämän välein. */
    const val STILL_SEND_MS = 60_000L

    /** Tuore liike → GPS tiheästi; muuten vähän harvemmin. */
    const val GPS_MOVING_MS = 5_000L
    const val GPS_STILL_MS = 30_000L
    const val STILL_AFTER_MS = 2 * 60_000L

    /** Olisiko sopiva lähettää tämä näyte. Ensimmäinen näyte kelpaa aina. */
    fun shouldSend(lastSent: Fix?, now: Fix): Boolean {
        if (lastSent == null) return true
        val elapsed = now.timeMillis - lastSent.timeMillis
        if (elapsed < 0) return true  // kello hypännyt taaksepäin: lähetä, älä jää lukkoon
        // An inaccurate fix never uses the moving cadence, even if it shows movement. A null
        // accuracy counts as accurate.
        if (now.accuracy != null && now.accuracy > MAX_ACCURACY_M) return elapsed >= STILL_SEND_MS
        return elapsed >= if (isMoving(lastSent, now)) MOVING_SEND_MS else STILL_SEND_MS
    }

    /** Huomattiinko liikettä edellisen näytteen jälkeen. */
    fun isMoving(last: Fix?, now: Fix): Boolean {
        // Reported speed alone is enough, even without a previous fix.
        if ((now.speedMps ?: 0f) >= MOVING_SPEED_MPS) return true
        if (last == null) return false
        // The summed accuracies raise the threshold. For accuracies of 20 m and 30 m, the points
        // must be 50 m apart. For 5 m and 5 m, the 15 m floor applies.
        val moveMargin = (last.accuracy ?: 0f) + (now.accuracy ?: 0f)
        return distanceM(last, now) >= maxOf(MIN_MOVE_M, moveMargin.toDouble())
    }

    /** GPS-pyynnön väli: tuoreen liikkeen jälkeen tiheästi, muuten harvemmin. */
    fun gpsIntervalMs(lastMovingAtMs: Long?, nowMs: Long): Long =
        if (lastMovingAtMs != null && nowMs - lastMovingAtMs < STILL_AFTER_MS) GPS_MOVING_MS
        else GPS_STILL_MS

    /** Etäisyys metreinä (haversine). */
    fun distanceM(a: Fix, b: Fix): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }
}
