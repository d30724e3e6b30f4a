/*
 * Checks how TrackingState.tila maps the running flag, GPS state, start, fix and send times and
 * the current time to a Tila, tracing each boundary at VANHENEE_MS.
 */
package fi.teltano.laite

import org.junit.Assert.assertEquals
import org.junit.Test

class TilaTest {
    @Test
    fun tilaPaatellaanAjoista() {
        val ajossa = TrackingState(running = true, startedAtMs = 0L)
        assertEquals(Tila.PYSAYTETTY, TrackingState().tila(0L))
        assertEquals(Tila.GPS_POIS, ajossa.copy(gpsEnabled = false).tila(0L))
        assertEquals(Tila.ODOTTAA_GPS, ajossa.tila(VANHENEE_MS))
        assertEquals(Tila.EI_GPS, ajossa.tila(VANHENEE_MS + 1))
        // Ennen käynnistystä saatu paikka ei kelpaa.
        assertEquals(Tila.EI_GPS, ajossa.copy(startedAtMs = 10L, lastFixAtMs = 5L).tila(VANHENEE_MS + 11))
        // A fix at VANHENEE_MS counts as sending at that instant. One ms later it becomes
        // EI_LAHETA unless a send is recorded, and EI_GPS once the fix is older than VANHENEE_MS.
        val paikka = ajossa.copy(lastFixAtMs = VANHENEE_MS)
        assertEquals(Tila.LAHETTAA, paikka.tila(VANHENEE_MS))
        assertEquals(Tila.EI_LAHETA, paikka.tila(VANHENEE_MS + 1))
        assertEquals(Tila.LAHETTAA, paikka.copy(lastSentAtMs = VANHENEE_MS).tila(VANHENEE_MS + 1))
        assertEquals(Tila.EI_GPS, paikka.tila(2 * VANHENEE_MS + 1))
    }
}
