package fi.teltano.yhteinen

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Lähettää jonon pisteet palvelimelle erissä, yksi POST-pyyntö pistettä kohden.
 * Käsitellyt pisteet poistetaan jonon alusta; käsittelemättömät jäävät jonoon.
 */
class Uploader(private val client: OkHttpClient) {

    data class Result(val sent: Int, val rejected: Int, val error: String?)

    fun flush(queue: PositionQueue, gpsUrl: String, deviceId: String,
              batch: Int = 50): Result {
        var sent = 0
        var rejected = 0
        var rejectedCode = 0

        while (true) {
            val points = queue.peek(batch)
            if (points.isEmpty()) break

            var processed = 0
            for (point in points) {
                val code = try {
                    post(OsmAndRequest.url(gpsUrl, deviceId, point))
                } catch (e: IOException) {
                    // Verkko katkesi: lähetetyt saavat mennä, loput yritetään myöhemmin.
                    queue.removeFirst(processed)
                    return Result(sent, rejected, "Yhteysvirhe: ${e.message ?: e.javaClass.simpleName}")
                } catch (e: IllegalArgumentException) {
                    // Palvelimen osoite on virheellinen; ilmoitetaan selvä virhe.
                    queue.removeFirst(processed)
                    return Result(sent, rejected, "Virheellinen palvelimen osoite")
                }

                when (code) {
                    in 200..299 -> sent++
                    // Palvelin hylkäsi pisteen: se ohitetaan ja lähetystä jatketaan.
                    400 -> {
                        rejected++
                        rejectedCode = code
                    }
                    // Muu virhe: lopetetaan, käsittelemättömät jäävät jonoon.
                    else -> {
                        queue.removeFirst(processed)
                        return Result(sent, rejected, "Palvelinvirhe $code")
                    }
                }
                processed++
            }
            queue.removeFirst(processed)
        }

        val error = if (rejected > 0) "Palvelin hylkäsi $rejected pistettä ($rejectedCode)" else null
        return Result(sent, rejected, error)
    }

    /** Palauttaa HTTP-statuksen. Ei heitä virhekoodille, vain yhteysvirheelle. */
    private fun post(url: String): Int {
        val request = Request.Builder()
            .url(url)
            .post(ByteArray(0).toRequestBody())
            .build()
        return client.newCall(request).execute().use { it.code }
    }
}
