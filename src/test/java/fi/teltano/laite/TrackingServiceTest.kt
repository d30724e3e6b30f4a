/*
 * Runs TrackingService under Robolectric against the HTTPS test server. Each test resets
 * TrackingStatus, stores a pairing for the test GPS address, enables tracking and grants fine
 * location. Locations are injected through the shadow LocationManager with the main looper
 * drained, and each upload is read from the server. jono.txt in the app files directory is the
 * persisted queue; tests seed it with Fix lines and check it after uploads.
 */
package fi.teltano.laite

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import fi.teltano.yhteinen.Fix
import fi.teltano.yhteinen.PairingCode
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = DeviceSettings(app)
    private val sijainnit = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val jono = File(app.filesDir, "jono.txt")
    private lateinit var palvelin: MockWebServer

    @Before
    fun alusta() {
        TrackingStatus.update { TrackingState() }
        palvelin = testipalvelin()
        settings.pairing = PairingCode("https://gps.seuranta.example/", "laite1234", "Testilaite")
        settings.trackingEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun sammuta() = palvelin.shutdown()

    private fun kaynnista() = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)

    /**
     * elapsedRealtimeNanos is derived from the same millisecond value, so both clocks of the fix
     * agree.
     */
    private fun syota(aikaMs: Long, lat: Double, nopeus: Float = 0f) {
        sijainnit.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            time = aikaMs
            elapsedRealtimeNanos = aikaMs * 1_000_000
            latitude = lat
            longitude = 24.9
            speed = nopeus
            accuracy = 5f
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The 40 s timeout covers retries that wait for the service's 30 s timer.
     */
    private fun pyynto() = palvelin.takeRequest(40, TimeUnit.SECONDS)!!.requestUrl!!

    /** Edellisen ajon jono: paikat annetuilla ajoilla. */
    private fun jonoon(vararg ajat: Long) = jono.writeText(ajat.joinToString("") { Fix(it, 60.1, 24.9).toLine() + "\n" })

    /**
     * One response per code, answered in order.
     */
    private fun vastaa(vararg koodit: Int) = koodit.forEach { palvelin.enqueue(MockResponse().setResponseCode(it)) }

    @Test
    fun kaynnistyyEtualalleJaPyytaaGpsia() {
        val palvelu = kaynnista().get()
        val ilmoitus = shadowOf(palvelu).lastForegroundNotification
        assertEquals(Tila.ODOTTAA_GPS.ilmoitus, ilmoitus.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Testilaite", ilmoitus.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(fi.teltano.yhteinen.R.drawable.ic_stat_tutka, ilmoitus.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(ilmoitus.contentIntent).savedIntent.component?.className)
        // The service itself is the only GPS listener registered.
        assertEquals(listOf(palvelu), sijainnit.getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
        assertTrue(TrackingStatus.state.value.running)
    }

    @Test
    fun eiSeurantaaIlmanLiitostaPaallaoloaTaiLupaa() {
        // The pairing removed in the first pass is still missing in the second; each start must
        // stop the service and remove its notification.
        for (asetus in listOf({ settings.pairing = null }, { settings.trackingEnabled = false })) {
            asetus()
            val palvelu = shadowOf(kaynnista().get())
            assertTrue(palvelu.isStoppedBySelf && palvelu.isForegroundStopped && palvelu.notificationShouldRemoved)
            assertFalse(TrackingStatus.state.value.running)
        }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without fine location, start records LUPA_PUUTTUU and requests no service.
        TrackingService.start(app)
        assertEquals(TrackingService.LUPA_PUUTTUU, TrackingStatus.state.value.error)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun lahettaaPaikatOsmAndMuodossa() {
        val akku = shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        akku.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15)
        akku.setIsCharging(false)
        vastaa(200, 200)
        kaynnista()
        // Trace: 1 000 000 ms gives timestamp 1000, 2 m/s is sent as 3.9 (2 × 1.944), and 15 %
        // without charging yields batt=15, the lowBattery alarm and no charge parameter.
        syota(1_000_000L, 60.1, nopeus = 2f)
        val eka = pyynto()
        assertEquals("laite1234", eka.queryParameter("id"))
        assertEquals("1000", eka.queryParameter("timestamp"))
        assertEquals("60.100000", eka.queryParameter("lat"))
        assertEquals("24.900000", eka.queryParameter("lon"))
        assertEquals("3.9", eka.queryParameter("speed"))
        assertEquals("15", eka.queryParameter("batt"))
        assertEquals("lowBattery", eka.queryParameter("alarm"))
        assertNull(eka.queryParameter("charge"))
        // Sekunnin päästä tullutta paikkaa ei jonoteta, joten seuraava lähetys on kolmas paikka.
        syota(1_001_000L, 60.1001, nopeus = 2f)
        syota(1_011_000L, 60.1002, nopeus = 2f)
        assertEquals("1011", pyynto().queryParameter("timestamp"))
        odota { TrackingStatus.state.value.run { lastSentAtMs != null && queueSize == 0 } }
        assertEquals(2, palvelin.requestCount)
        assertTrue(settings.lowBattery)
    }

    @Test
    fun palvelinvirheSailyttaaJaHylkaysPudottaaPaikan() {
        // Responses in order: 500 to the first queued point keeps both lines. After a new fix, 400
        // drops the 1000 point, 200 sends the 1061 point and 200 sends the new fix.
        jonoon(1_000_000L, 1_061_000L)
        vastaa(500, 400, 200, 200)
        kaynnista()
        pyynto()
        odota { TrackingStatus.state.value.error == "Palvelinvirhe 500" }
        assertEquals(2, jono.readLines().size)
        syota(System.currentTimeMillis(), 60.1)
        assertEquals(listOf("1000", "1061"), List(2) { pyynto().queryParameter("timestamp") })
        pyynto()
        odota { TrackingStatus.state.value.error == "Palvelin hylkäsi 1 pistettä (400)" }
        assertEquals(0, TrackingStatus.state.value.queueSize)
        assertEquals("", jono.readText())
    }

    @Test
    fun lahettaaEdellisenAjonJononKaynnistyessa() {
        jonoon(1_000_000L)
        vastaa(200)
        kaynnista()
        assertEquals("1000", pyynto().queryParameter("timestamp"))
        odota { TrackingStatus.state.value.lastSentAtMs != null && jono.readText().isEmpty() }
    }

    @Test
    fun ajastinPaivittaaIlmoituksenJaLahettaaJonon() {
        jonoon(1_000_000L)
        // Both failures hit the single queued point. The third request waits for the timer, hence
        // more than 20 s. The two 200 responses then empty the queue, and notification 1 shows
        // LAHETTAA.
        vastaa(500, 500, 200, 200)
        val palvelu = kaynnista().get()
        pyynto()
        odota { TrackingStatus.state.value.error == "Palvelinvirhe 500" }
        syota(System.currentTimeMillis(), 60.1)
        pyynto()
        // Seuraava yritys tulee vasta 30 sekunnin ajastimelta.
        val alku = System.currentTimeMillis()
        pyynto()
        assertTrue(System.currentTimeMillis() - alku > 20_000)
        pyynto()
        odota { TrackingStatus.state.value.queueSize == 0 }
        val ilmoitukset = shadowOf(palvelu.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(Tila.LAHETTAA.ilmoitus, ilmoitukset.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pysaytysPurkaaKaiken() {
        jonoon(1_000_000L)
        // Delayed headers keep an upload in flight, with the wake lock held, while destroy runs.
        palvelin.enqueue(MockResponse().setHeadersDelay(3, TimeUnit.SECONDS))
        val palvelu = kaynnista()
        pyynto()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // Destroy must remove location listeners and network callbacks, release the wake lock and
        // mark the status as not running.
        palvelu.destroy()
        assertTrue(sijainnit.getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.isEmpty())
        assertFalse(wakeLock.isHeld)
        assertFalse(TrackingStatus.state.value.running)
    }
}
