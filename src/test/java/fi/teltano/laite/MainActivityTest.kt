/*
 * Exercises MainActivity under Robolectric. avaa builds and starts the activity, optionally with a
 * launch intent, and nayta composes that activity's content in a Compose test so nodes can be
 * found, clicked and timed with the test clock. Tests arrange state through a DeviceSettings
 * opened on the same application. Afterwards they check both the persisted values and the service
 * start or stop requests Robolectric recorded. TrackingStatus is global, so it is reset before
 * each test.
 */
package fi.teltano.laite

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import fi.teltano.yhteinen.PairingCode
import fi.teltano.yhteinen.R
import okhttp3.mockwebserver.MockResponse
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = DeviceSettings(app)
    private val liitos = PairingCode("https://gps.seuranta.example/", "laite1234", "Testilaite")

    @Before
    fun nollaa() = TrackingStatus.update { TrackingState() }

    private fun avaa(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Koostaa aktiviteetin oman sisällön testinäkymään. */
    private fun nayta(activity: MainActivity, testi: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent(activity.content!!)
        testi()
    }

    /**
     * A paired, enabled, permitted device: the activity opens straight on the status view and
     * restarts the service.
     */
    private fun seuraa() {
        settings.pairing = liitos
        settings.trackingEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun avautuuSovelluksenTeemassa() {
        val vaalea = avaa()
        assertEquals(R.style.Theme_Seuranta, shadowOf(vaalea).callGetThemeResId())
        assertNotEquals(TUMMA, Bitmap.makeFromImage(vaalea.scene!!.render()).getColor(1, 1))
        // The second activity is built after switching qualifiers, so it sees night mode; pixel
        // (1, 1) is expected to match TUMMA only then.
        RuntimeEnvironment.setQualifiers("+night")
        val tumma = avaa()
        assertEquals(R.style.Theme_Seuranta_Tumma, shadowOf(tumma).callGetThemeResId())
        assertEquals(TUMMA, Bitmap.makeFromImage(tumma.scene!!.render()).getColor(1, 1))
    }

    @Test
    fun liittaaKoodillaJaMuistaaLiitoksen() {
        nayta(avaa()) {
            // The trailing newline checks that whitespace around a pasted code is accepted.
            onNodeWithText("Liitoskoodi").performTextInput(liitos.toText() + "\n")
            onNodeWithText("Liitä").performClick()
            onNodeWithText("Liitetty: Testilaite").assertExists()
        }
        assertEquals(liitos, settings.pairing)
        // A new activity instance reads the pairing back from settings.
        nayta(avaa()) { onNodeWithText("Liitetty: Testilaite").assertExists() }
    }

    @Test
    fun kelvotonLinkkiNayttaaVirheenEikaLiita() {
        // The same code with a different GPS address, delivered as a VIEW link, so the error comes
        // from onCreate's intent handling.
        val linkki = liitos.copy(gpsUrl = "https://muu.example/").toText()
        nayta(avaa(Intent(Intent.ACTION_VIEW, Uri.parse(linkki)))) {
            onNodeWithText("Koodi ei kelpaa. Tarkista liitoskoodi.").assertExists()
        }
        assertNull(settings.pairing)
    }

    @Test
    fun poistaaLiitoksen() {
        settings.pairing = liitos
        nayta(avaa()) {
            onNodeWithText("Poista liitos").performClick()
            onNodeWithText("Liitoskoodi").assertExists()
        }
        assertNull(settings.pairing)
        assertFalse(settings.trackingEnabled)
        // Removing the pairing also stops tracking, recorded as a stop request for
        // TrackingService.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun sijaintipainikeKysyyLuvan() {
        val activity = avaa()
        nayta(activity) {
            onNodeWithText("Salli sijainti").performClick()
            val pyynto = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                pyynto.requestedPermissions,
            )
            // The grant is applied and the callback delivered by hand; 0 in grantResults equals
            // PackageManager.PERMISSION_GRANTED.
            shadowOf(app).grantPermissions(*pyynto.requestedPermissions)
            activity.onRequestPermissionsResult(pyynto.requestCode, pyynto.requestedPermissions, intArrayOf(0, 0))
            onNodeWithText("2. Sijainti ✓").assertExists()
        }
    }

    @Test
    fun aloituspainikeKaynnistaaPalvelun() {
        // Pairing and permission are preset so step 3's button is enabled.
        settings.pairing = liitos
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        nayta(avaa()) {
            onNodeWithText("Aloita seuranta").performClick()
            onNodeWithText("Lopeta seuranta: pidä pohjassa").assertExists()
        }
        assertTrue(settings.trackingEnabled)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun tilaSeuraaTrackingStatusta() {
        seuraa()
        val activity = avaa()
        // Sovelluksen avaus käynnistää käynnissä olleen seurannan uudelleen.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        nayta(activity) {
            // A default TrackingState shows as stopped until the status changes.
            onNodeWithText(Tila.PYSAYTETTY.teksti).assertExists()
            val nyt = System.currentTimeMillis()
            // A running state with a fresh fix turns the view to LAHETTAA; turning GPS off
            // afterwards switches it to GPS_POIS.
            TrackingStatus.update {
                it.copy(running = true, startedAtMs = nyt, lastFixAtMs = nyt, queueSize = 3, networkLabel = "WiFi")
            }
            onNodeWithText(Tila.LAHETTAA.teksti).assertExists()
            onNodeWithText("Jonossa: 3").assertExists()
            onNodeWithText("Verkko: WiFi").assertExists()
            TrackingStatus.update { it.copy(gpsEnabled = false) }
            onNodeWithText(Tila.GPS_POIS.teksti).assertExists()
        }
    }

    @Test
    fun pitoLopettaaSeurannanMuttaLyhytPainallusEi() {
        seuraa()
        nayta(avaa()) {
            val lopetus = onNodeWithText("Lopeta seuranta: pidä pohjassa")
            // Trace: a 1 000 ms press, a release and 5 000 ms more leave tracking on; a 3 500 ms
            // press, beyond PITO_MS of 3 000, stops it and brings back the setup steps.
            lopetus.performTouchInput { down(center) }
            mainClock.advanceTimeBy(1_000)
            onNodeWithText("Pidä pohjassa…").performTouchInput { up() }
            mainClock.advanceTimeBy(5_000)
            assertTrue(settings.trackingEnabled)
            lopetus.performTouchInput { down(center) }
            mainClock.advanceTimeBy(3_500)
            onNodeWithText("Aloita seuranta").assertExists()
        }
        assertFalse(settings.trackingEnabled)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun nayttaaUudemmanVersion() {
        // The HTTPS test server answers the activity's background version check; waitUntil is
        // needed because the result arrives from another thread.
        val palvelin = testipalvelin()
        palvelin.enqueue(MockResponse().setBody("""{"laite": {"versio": "0.2.0"}}"""))
        try {
            nayta(avaa()) {
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodesWithText("Uusi versio 0.2.0 on ladattavissa").fetchSemanticsNodes().isNotEmpty()
                }
            }
            // The check requested the versions file under /lataa/.
            assertEquals("/lataa/versiot.json", palvelin.takeRequest().path)
        } finally {
            palvelin.shutdown()
        }
    }

    private companion object {
        /** Varit.Tumma ARGB-lukuna: tumman teeman tausta. */
        const val TUMMA = 0xFF15201A.toInt()
    }
}
