package fi.teltano.yhteinen

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Onko julkaisussa uudempi versio kuin käynnissä oleva. Serveri kertoo
 * /lataa/versiot.json-tiedostossa uusimman version per sovellus. Vertailu on
 * pisteillä erotettujen lukujen järjestys, ei merkkijonojen — 1.10.0 > 1.9.0.
 *
 * `newerVersion` palauttaa uuden version merkkijonon, jos saatavilla on
 * uudempi; muuten null. Lukuvirheet (väärä vastaus, tuntematon sovellus)
 * käsitellään aina nulliksi — tarkistus ei saa kaataa sovellusta.
 */
object UpdateCheck {

    const val VERSIONS_PATH = "/lataa/versiot.json"

    fun newerVersion(json: String, app: String, current: String): String? = try {
        val version = (((Json.parseToJsonElement(json) as? JsonObject)?.get(app) as? JsonObject)
            ?.get("versio") as? JsonPrimitive)?.takeIf { it.isString }?.content
        version?.let { server ->
            compare(server, current)?.takeIf { it > 0 }?.let { server }
        }
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Versioiden lajittelu pisteillä erotettujen osien mukaan: 0 = sama,
     * positiivinen = [a] on uudempi, null = jompikumpi ei ole versio.
     * Puuttuva osa lasketaan nollaksi (1.2 == 1.2.0).
     */
    fun compare(a: String, b: String): Int? {
        val pa = parts(a) ?: return null
        val pb = parts(b) ?: return null
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Hakee uusimman version verkosta ja palauttaa sen, jos se on uudempi kuin
     * [current]; muuten null. Verkkovirheet (ei verkkoa, palvelin ei vastaa,
     * virheellinen osoite) käsitellään nulliksi.
     */
    fun fetch(client: OkHttpClient, webUrl: String, app: String, current: String): String? = try {
        val request = Request.Builder()
            .url(webUrl.trimEnd('/') + VERSIONS_PATH)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            newerVersion(response.body?.string().orEmpty(), app, current)
        }
    } catch (e: Exception) {
        null
    }

    private val NUMBER = Regex("[0-9]+")

    private fun parts(version: String): List<Int>? {
        val p = version.split(".")
        if (p.any { !it.matches(NUMBER) }) return null
        return p.map { it.toIntOrNull() ?: return null }
    }
}
