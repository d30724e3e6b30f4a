/*
 * Drives the app's one screen from a few Compose state fields backed by DeviceSettings. onCreate
 * loads the stored pairing and tracking flag, applies a pairing link from the launch intent,
 * restarts TrackingService when tracking was left on, and starts a background version check.
 * onNewIntent sends later links through the same liita path. While tracking is off, the screen
 * shows three setup steps: pair, grant fine location, start. While it is on, it shows live
 * TrackingStatus data and a hold-to-stop strip. Each change to pairing or tracking writes
 * DeviceSettings first and then the matching state field, so a fresh launch sees the same values.
 */
package fi.teltano.laite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import fi.teltano.yhteinen.PairingCode
import fi.teltano.yhteinen.R
import fi.teltano.yhteinen.SeurantaTeema
import fi.teltano.yhteinen.UpdateCheck
import fi.teltano.yhteinen.Varit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/**
 * Sovelluksen näkymä: käyttöönoton vaiheet (liitos, sijaintilupa, seurannan aloitus) tai
 * käynnissä olevan seurannan tila ja pitämällä pysäytettävä lopetus.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any other member reads it; the pairing and the tracking flag
     * persist here across launches.
     */
    private lateinit var settings: DeviceSettings
    /**
     * Mirrors settings.pairing; null means unpaired, which enables step 1 and disables step 3.
     */
    private var liitos by mutableStateOf<PairingCode?>(null)
    /**
     * True swaps the setup steps for the status view.
     */
    private var seuranta by mutableStateOf(false)
    private var lupa by mutableStateOf(false)
    /**
     * Parse error text for step 1; shown only while unpaired and cleared by the next successful
     * pairing.
     */
    private var liitosVirhe by mutableStateOf<String?>(null)
    /**
     * Newer version string from UpdateCheck.fetch, or null when there is none or the check failed;
     * stays null until the background thread finishes.
     */
    private var uusiVersio by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is read from the configuration and the theme is set before super.onCreate, so
        // the window uses it; the same flag picks the Compose colours.
        val tumma = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        setTheme(if (tumma) R.style.Theme_Seuranta_Tumma else R.style.Theme_Seuranta)
        super.onCreate(savedInstanceState)
        settings = DeviceSettings(this)
        liitos = settings.pairing
        seuranta = settings.trackingEnabled
        lupa = onkoLupa()
        // A link that opened the app is parsed like a typed code, so a bad link only shows the
        // error.
        intent?.dataString?.let(::liita)
        // Seuranta jatkuu, jos se oli päällä, kun sovellus viimeksi suljettiin.
        if (seuranta && liitos != null) TrackingService.start(this)
        // Tilan kirjoitus taustasäikeestä on Composessa sallittu.
        thread {
            uusiVersio = UpdateCheck.fetch(
                OkHttpClient(), BuildConfig.WEB_URL, "laite", BuildConfig.VERSION_NAME,
            )
        }
        setContent { SeurantaTeema(tumma = tumma) { Naytto() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while the activity already exists come here instead of onCreate, and
        // are handled identically.
        intent.dataString?.let(::liita)
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on each resume, because the permission can change in system settings while the
        // app is in the background.
        lupa = onkoLupa()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result arrays are not inspected; the fine permission is read again, whatever the
        // request code.
        lupa = onkoLupa()
    }

    private fun onkoLupa() = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    /** Kelvoton koodi näyttää virheen eikä muuta mitään. */
    private fun liita(teksti: String) {
        // Host rules are checked against BuildConfig.GPS_HOST; parse returns null for any rejected
        // form, e.g. another host, plain http, a port or a path.
        val koodi = PairingCode.parse(teksti, BuildConfig.GPS_HOST)
        if (koodi == null) {
            liitosVirhe = "Koodi ei kelpaa. Tarkista liitoskoodi."
            return
        }
        // Persisted before the state changes, so the pairing survives a restart.
        settings.pairing = koodi
        liitos = koodi
        liitosVirhe = null
    }

    private fun poistaLiitos() {
        // Tracking is stopped and its flag cleared first, so the service is not left running, or
        // restarted on the next launch, without a pairing.
        lopeta()
        settings.pairing = null
        liitos = null
    }

    private fun aloita() {
        // The flag is saved before starting, so onCreate resumes tracking on the next launch.
        settings.trackingEnabled = true
        seuranta = true
        TrackingService.start(this)
    }

    private fun lopeta() {
        settings.trackingEnabled = false
        seuranta = false
        TrackingService.stop(this)
    }

    @Composable
    private fun Naytto() {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The whole screen swaps on seuranta; the update notice follows either view.
                if (seuranta) Seuranta() else Vaiheet()
                uusiVersio?.let { Text("Uusi versio $it on ladattavissa") }
            }
        }
    }

    @Composable
    private fun Vaiheet() {
        var koodi by remember { mutableStateOf("") }
        val liitetty = liitos
        // Step 1 text prefers the paired device name, then the last parse error, then the
        // instruction. The main button works only while unpaired, and "Poista liitos" appears only
        // once paired. The trailing lambda is the main button's action, passing the typed code to
        // liita.
        Vaihe(
            SetupStep(
                title = "1. Liitä laite",
                text = liitetty?.let { "Liitetty: ${it.deviceName}" } ?: liitosVirhe
                    ?: "Liitä palvelusta saatu liitoskoodi.",
                done = liitetty != null,
                enabled = liitetty == null,
                button = "Liitä",
                altButton = liitetty?.let { "Poista liitos" },
                altAction = ::poistaLiitos,
            ) { liita(koodi) },
        ) {
            // The field disappears after pairing, so a new code can be entered only after removing
            // the pairing.
            if (liitetty == null) {
                OutlinedTextField(koodi, { koodi = it }, label = { Text("Liitoskoodi") })
            }
        }
        Vaihe(
            SetupStep(
                title = "2. Sijainti",
                text = "Seuranta tarvitsee luvan tarkkaan sijaintiin.",
                done = lupa,
                enabled = !lupa,
                button = "Salli sijainti",
            ) {
                // Asks for fine and coarse location under LUPAPYYNTO; the answer reaches
                // onRequestPermissionsResult, which rereads only the fine permission.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                    LUPAPYYNTO,
                )
            },
        )
        // Never marked done, because a successful start leaves this view; enabled only with both a
        // pairing and fine location.
        Vaihe(
            SetupStep(
                title = "3. Seuranta",
                text = "Sijainti lähetetään taustalla, kunnes seuranta lopetetaan.",
                done = false,
                enabled = liitetty != null && lupa,
                button = "Aloita seuranta",
                action = ::aloita,
            ),
        )
    }

    /** Vaihe otsikkona, tekstinä, valmis-merkkinä ja painikkeina; [lisa] painikkeiden yläpuolelle. */
    @Composable
    private fun Vaihe(vaihe: SetupStep, lisa: @Composable () -> Unit = {}) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                if (vaihe.done) "${vaihe.title} ✓" else vaihe.title,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(vaihe.text)
            lisa()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The main button follows vaihe.enabled; the secondary button is always enabled
                // and does nothing when altAction is null.
                Button(onClick = vaihe.action, enabled = vaihe.enabled) { Text(vaihe.button) }
                vaihe.altButton?.let {
                    TextButton(onClick = { vaihe.altAction?.invoke() }) { Text(it) }
                }
            }
        }
    }

    @Composable
    private fun Seuranta() {
        val tila by TrackingStatus.state.collectAsState()
        var nyt by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Ticks once a second while the view is shown, so states that depend on elapsed time
        // change even without a new status.
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                nyt = System.currentTimeMillis()
            }
        }
        // tila depends on the current time, which is why nyt is passed in rather than taken from
        // the status.
        val naytettava = tila.tila(nyt)
        // Varit.Vihrea only while sending, Varit.Harmaa while waiting for GPS or stopped,
        // Varit.Oranssi for every other state; orange is drawn with white text and the others with
        // Varit.Tumma.
        val vari = when (naytettava) {
            Tila.LAHETTAA -> Varit.Vihrea
            Tila.ODOTTAA_GPS, Tila.PYSAYTETTY -> Varit.Harmaa
            else -> Varit.Oranssi
        }
        Text(
            naytettava.teksti,
            Modifier.fillMaxWidth().background(vari).padding(12.dp),
            color = if (vari == Varit.Oranssi) Color.White else Varit.Tumma,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text("Laite: ${liitos?.deviceName.orEmpty()}")
        Text("Viimeisin paikka: ${aika(tila.lastFixAtMs)}")
        Text("Viimeksi lähetetty: ${aika(tila.lastSentAtMs)}")
        // Rounded to whole metres, e.g. 4.6 gives "5 m"; null shows a dash.
        Text("Tarkkuus: ${tila.accuracy?.let { "%.0f m".format(it) } ?: "–"}")
        Text("Akku: ${tila.batteryPercent?.let { "$it %" } ?: "–"}")
        Text("Jonossa: ${tila.queueSize}")
        Text("Verkko: ${tila.networkLabel}")
        tila.error?.let { Text(it, color = Varit.Oranssi) }
        Lopetus()
    }

    /** Lopettaa seurannan vasta, kun painike on ollut pohjassa [PITO_MS]. */
    @Composable
    private fun Lopetus() {
        val pidossa = remember { mutableStateOf(false) }
        // The effect restarts whenever pidossa changes. Turning true starts the PITO_MS wait;
        // turning false before it ends cancels that coroutine. So lopeta runs only after an
        // unbroken hold.
        LaunchedEffect(pidossa.value) {
            if (pidossa.value) {
                delay(PITO_MS)
                lopeta()
            }
        }
        Text(
            if (pidossa.value) "Pidä pohjassa…" else "Lopeta seuranta: pidä pohjassa",
            Modifier
                .fillMaxWidth()
                .background(Varit.Oranssi, MaterialTheme.shapes.medium)
                .pointerInput(Unit) { awaitEachGesture { holdToStopGesture(pidossa) } }
                .padding(16.dp),
            color = Color.White,
        )
    }

    /**
     * Second precision in the default time zone; null, when there is no fix or send yet, shows a
     * dash.
     */
    private fun aika(ms: Long?): String =
        ms?.let { SimpleDateFormat("HH.mm.ss", Locale.ROOT).format(Date(it)) } ?: "–"

    private companion object {
        /**
         * Request code for the location permission request.
         */
        const val LUPAPYYNTO = 1
        /** Lopetuspainikkeen pitoaika. */
        const val PITO_MS = 3_000L
    }
}
