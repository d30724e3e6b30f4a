package fi.teltano.laite

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Yhteinen, prosessin laajuinen tieto paikannuksen tilasta.
 */
object TrackingStatus {
    private val mutable = MutableStateFlow(TrackingState())

    val state: StateFlow<TrackingState> = mutable

    fun update(change: (TrackingState) -> TrackingState) {
        // update retries the function if another writer changes the state first, so change should
        // have no side effects.
        mutable.update(change)
    }
}

/**
 * Kuinka vanha paikka tai lähetys saa enintään olla, ennen kuin tila
 * katsotaan vialliseksi.
 */
const val VANHENEE_MS = 3 * 60 * 1000L

/**
 * Johda näytettävä tila paikannuksen tilasta hetkellä [nowMs].
 */
fun TrackingState.tila(nowMs: Long): Tila {
    if (!running) return Tila.PYSAYTETTY
    if (!gpsEnabled) return Tila.GPS_POIS
    // Ennen seurannan käynnistystä saatuja paikkoja ei lasketa.
    val alku = startedAtMs ?: nowMs
    val sopiva = lastFixAtMs?.takeIf { it >= alku }
    // A send that is missing or before the start counts as made at the start, so a new run gets
    // the full VANHENEE_MS.
    val lahetetty = maxOf(lastSentAtMs ?: 0L, alku)
    return when {
        // With the start at 0 and no fix, the state is ODOTTAA_GPS up to 180000 ms and EI_GPS
        // after that.
        sopiva == null ->
            if (nowMs - alku > VANHENEE_MS) Tila.EI_GPS else Tila.ODOTTAA_GPS
        // Viimeisin paikka on liian vanha.
        nowMs - sopiva > VANHENEE_MS -> Tila.EI_GPS
        // Paikkoja tulee, mutta lähetykset eivät mene perille.
        nowMs - lahetetty > VANHENEE_MS -> Tila.EI_LAHETA
        else -> Tila.LAHETTAA
    }
}
