/*
 * Plain JUnit tests of the shared rules: pairing codes, SamplingPolicy, the LowBattery on/off
 * thresholds, UpdateCheck, OsmAndRequest URLs, the file-backed PositionQueue and Uploader. Network
 * cases use a local MockWebServer over plain HTTP.
 */
package fi.teltano.yhteinen

import java.nio.file.Files
import java.util.Random
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Yhteisten sääntöjen testit: liitoskoodi, näytteet, akku, versiot, OsmAnd-osoite, jono ja lähetys. */
class YhteinenTest {
    private val gps = "gps.seuranta.example"
    private val liitos = PairingCode("https://$gps/", "laite1234", "Oma laite")

    @Test
    fun liitoskoodi() {
        // Parsing trims surrounding whitespace and round-trips toText; a generated id also
        // survives the round trip.
        assertEquals(liitos, PairingCode.parse(" ${liitos.toText()}\n", gps))
        val id = PairingCode.newDeviceId(Random(1))
        assertEquals(id, PairingCode.parse(liitos.copy(deviceId = id).toText(), gps)?.deviceId)
        // Each entry breaks one rule: another host, http, an explicit port, a path, a short id, a
        // blank or tab-containing name, format v=2, a stray parameter, bad percent encoding, or
        // missing parameters.
        val hylatyt = listOf(
            liitos.copy(gpsUrl = "https://muu.example/").toText(),
            liitos.copy(gpsUrl = "http://$gps/").toText(),
            liitos.copy(gpsUrl = "https://$gps:8443/").toText(),
            liitos.copy(gpsUrl = "https://$gps/polku").toText(),
            liitos.copy(deviceId = "lyhyt").toText(),
            liitos.copy(deviceName = " ").toText(),
            liitos.copy(deviceName = "a\tb").toText(),
            liitos.toText().replace("v=1", "v=2"),
            liitos.toText() + "&rikki",
            liitos.toText().replace("nimi=Oma", "nimi=%zz"),
            "https://$gps/?id=laite1234",
        )
        // The code is the assertion message, so a failure names the input.
        for (koodi in hylatyt) assertNull(koodi, PairingCode.parse(koodi, gps))
    }

    @Test
    fun naytteidenValinta() {
        val alku = Fix(0L, 60.0, 25.0, accuracy = 5f)
        assertTrue(SamplingPolicy.shouldSend(null, alku))
        // Paikallaan 60 s välein, liikkeessä 10 s välein; epätarkka vain paikallaan-tahdilla.
        assertFalse(SamplingPolicy.shouldSend(alku, alku.copy(timeMillis = 59_000)))
        assertTrue(SamplingPolicy.shouldSend(alku, alku.copy(timeMillis = 60_000)))
        assertTrue(SamplingPolicy.shouldSend(alku, alku.copy(timeMillis = 10_000, speedMps = 1f)))
        assertFalse(SamplingPolicy.shouldSend(alku, alku.copy(timeMillis = 10_000, speedMps = 1f, accuracy = 150f)))
        assertTrue(SamplingPolicy.shouldSend(alku, alku.copy(timeMillis = -1)))
        // Siirtymän on ylitettävä 15 m ja tarkkuuksien summa.
        assertTrue(SamplingPolicy.isMoving(alku, alku.copy(lat = 60.0002)))
        assertFalse(SamplingPolicy.isMoving(alku, alku.copy(lat = 60.0002, accuracy = 30f)))
        // 5 000 ms while the second argument is under 120 000 ms past the first; 30 000 ms from
        // there on, or when the first is null.
        assertEquals(5_000L, SamplingPolicy.gpsIntervalMs(0L, 119_999L))
        assertEquals(30_000L, SamplingPolicy.gpsIntervalMs(0L, 120_000L))
        assertEquals(30_000L, SamplingPolicy.gpsIntervalMs(null, 0L))
    }

    @Test
    fun akkuhalytys() {
        // Trace: off turns on at 20 % but not 21 %; on stays on at 24 % and clears at 25 %;
        // charging clears it even at 5 %; an unknown level keeps the previous value.
        assertTrue(LowBattery.next(false, 20, false))
        assertFalse(LowBattery.next(false, 21, false))
        assertTrue(LowBattery.next(true, 24, false))
        assertFalse(LowBattery.next(true, 25, false))
        assertFalse(LowBattery.next(true, 5, true))
        assertTrue(LowBattery.next(true, null, false))
    }

    @Test
    fun versiotarkistus() {
        // Components compare as numbers, a missing component counts as zero, and any non-numeric
        // one makes the result null.
        assertTrue(UpdateCheck.compare("1.10.0", "1.9.0")!! > 0)
        assertEquals(0, UpdateCheck.compare("1.2", "1.2.0"))
        assertNull(UpdateCheck.compare("1.x", "1.0"))
        assertEquals("0.2.0", UpdateCheck.newerVersion("""{"laite": {"versio": "0.2.0"}}""", "laite", "0.1.3"))
        assertNull(UpdateCheck.newerVersion("""{"laite": {"versio": "0.1.3"}}""", "laite", "0.1.3"))
        assertNull(UpdateCheck.newerVersion("""{"muu": {"versio": "9.0"}}""", "laite", "0.1.3"))
        assertNull(UpdateCheck.newerVersion("ei jsonia", "laite", "0.1.3"))
        // fetch returns the newer version on 200, null on 404 and null when the server is down.
        MockWebServer().use { palvelin ->
            palvelin.enqueue(MockResponse().setBody("""{"laite": {"versio": "1.0"}}"""))
            palvelin.enqueue(MockResponse().setResponseCode(404))
            val osoite = palvelin.url("/").toString()
            assertEquals("1.0", UpdateCheck.fetch(OkHttpClient(), osoite, "laite", "0.1.3"))
            assertEquals(UpdateCheck.VERSIONS_PATH, palvelin.takeRequest().path)
            assertNull(UpdateCheck.fetch(OkHttpClient(), osoite, "laite", "0.1.3"))
            palvelin.shutdown()
            assertNull(UpdateCheck.fetch(OkHttpClient(), osoite, "laite", "0.1.3"))
        }
    }

    @Test
    fun osmAndOsoite() {
        // Trace: milliseconds truncate to seconds, coordinates round to six decimals, 10 m/s
        // becomes 19.4, altitude 12.25 becomes 12.3, and the space in the id is sent as +.
        val fix = Fix(1_700_000_000_123L, 60.1234567, -24.5, 10f, 90f, 12.25, 4.5f, 55, charging = true, lowBattery = true)
        assertEquals(
            "https://$gps/?id=laite+1&timestamp=1700000000&lat=60.123457&lon=-24.500000&speed=19.4" +
                "&bearing=90.0&altitude=12.3&accuracy=4.5&batt=55&charge=true&alarm=lowBattery",
            OsmAndRequest.url("https://$gps/", "laite 1", fix),
        )
        // A base without a trailing slash gets one, and unset optional fields are left out.
        assertEquals("https://$gps/?id=x&timestamp=0&lat=0.000000&lon=0.000000", OsmAndRequest.url("https://$gps", "x", Fix(0, 0.0, 0.0)))
    }

    @Test
    fun jonoSailyyJaRajataan() {
        val tiedosto = Files.createTempDirectory("jono").resolve("jono.txt").toFile()
        val fixit = (1..3).map { Fix(it * 1000L, 60.0, 25.0, speedMps = 1.5f, battery = it, lowBattery = it == 2) }
        // With maxSize 2, adding three points keeps the last two, and a new queue on the same file
        // reads them back.
        PositionQueue(tiedosto, maxSize = 2).run { fixit.forEach(::add) }
        assertEquals(fixit.drop(1), PositionQueue(tiedosto, maxSize = 2).peek(5))
        // Removing nothing from a queue opened with maxSize 1 still leaves only the newest point.
        PositionQueue(tiedosto, maxSize = 1).removeFirst(0)
        assertEquals(fixit.takeLast(1), PositionQueue(tiedosto).peek(5))
        // A malformed line is not counted.
        tiedosto.appendText("rikki;rivi\n")
        assertEquals(1, PositionQueue(tiedosto).size())
    }

    @Test
    fun lahetys() {
        MockWebServer().use { palvelin ->
            listOf(200, 400, 201, 500).forEach { palvelin.enqueue(MockResponse().setResponseCode(it)) }
            val jono = PositionQueue(Files.createTempDirectory("jono").resolve("jono.txt").toFile())
            (1..5).forEach { jono.add(Fix(it * 1000L, 60.0, 25.0)) }
            val uploader = Uploader(OkHttpClient())
            val url = palvelin.url("/").toString()
            // Trace with responses 200, 400, 201, 500: points 1000 and 3000 count as sent, 2000 is
            // dropped, and the 500 stops the flush, leaving 4000 and 5000.
            assertEquals(Uploader.Result(2, 1, "Palvelinvirhe 500"), uploader.flush(jono, url, "laite1234", batch = 2))
            assertEquals(listOf(4000L, 5000L), jono.peek(5).map { it.timeMillis })
            assertEquals("POST", palvelin.takeRequest().method)
            palvelin.enqueue(MockResponse().setResponseCode(400))
            palvelin.enqueue(MockResponse().setResponseCode(200))
            // 400 then 200 drops 4000 and sends 5000, emptying the queue.
            assertEquals(Uploader.Result(1, 1, "Palvelin hylkäsi 1 pistettä (400)"), uploader.flush(jono, url, "laite1234"))
            assertEquals(0, jono.size())
        }
    }
}
