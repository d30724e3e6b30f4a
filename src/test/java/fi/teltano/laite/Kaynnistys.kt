package fi.teltano.laite

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sovelluksen käynnistys kuten Android sen tekee (README: `mvn test -Dtest=Kaynnistys`):
 * Robolectric rakentaa MainActivityn, käynnistää palvelun, jos sovellus pyysi sitä, ja näkymän
 * ensimmäinen kuva tallentuu tiedostoon target/nakyma.png. Nimi pitää luokan testiajon ulkopuolella.
 */
@RunWith(RobolectricTestRunner::class)
class Kaynnistys {
    @Test
    fun kaynnista() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).nextStartedService?.let {
            Robolectric.buildService(TrackingService::class.java, it).create().startCommand(0, 1)
        }
        File("target/nakyma.png").writeBytes(activity.scene!!.render().encodeToData()!!.bytes)
    }
}
