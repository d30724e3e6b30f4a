/*
 * Builds an HTTPS MockWebServer that the app's own clients accept. One certificate naming
 * BuildConfig.GPS_HOST and seuranta.example is served by the server and also saved as the only
 * entry of a temporary PKCS12 trust store. The JVM trust-store properties then point to that
 * store. odota is a polling wait for results produced on other threads.
 */
package fi.teltano.laite

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Paikka- ja verkkopalvelimen sijainen: MockWebServer HTTPS:llä osoitteessa 127.0.0.1:443.
 * Testi-JVM ohjaa palvelinten nimet tähän koneeseen (hosts) ja luottaa tähän varmenteeseen.
 */
fun testipalvelin(): MockWebServer {
    val varmenne = HeldCertificate.Builder()
        .addSubjectAlternativeName(BuildConfig.GPS_HOST)
        .addSubjectAlternativeName("seuranta.example")
        .build()
    val luotetut = File.createTempFile("luotetut", ".p12")
    KeyStore.getInstance("PKCS12").run {
        load(null, null)
        setCertificateEntry("testi", varmenne.certificate)
        luotetut.outputStream().use { store(it, "testi".toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", luotetut.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "testi")
    return MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(varmenne).build().sslSocketFactory(), false)
        // Port 443 lets https URLs without an explicit port reach this server.
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}

/** Odottaa enintään kymmenen sekuntia, että [ehto] täyttyy. */
fun odota(ehto: () -> Boolean) {
    val loppu = System.currentTimeMillis() + 10_000
    // Checked every 20 ms; once ten seconds pass without success, check throws
    // IllegalStateException.
    while (!ehto()) {
        check(System.currentTimeMillis() < loppu) { "Ehto ei täyttynyt" }
        Thread.sleep(20)
    }
}
