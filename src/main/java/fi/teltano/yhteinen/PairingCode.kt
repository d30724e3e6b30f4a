package fi.teltano.yhteinen

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Random
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Liittämisen tunniste.
 *
 * Tekstimuoto `teltano://liita?v=1&gps=…&id=…&nimi=…`.
 */
data class PairingCode(
    val gpsUrl: String,
    val deviceId: String,
    val deviceName: String,
) {
    /** Koodin tekstimuoto `teltano://liita?…`. */
    fun toText(): String = PREFIX + "v=1" +
        "&gps=${enc(gpsUrl)}" +
        "&id=${enc(deviceId)}" +
        "&nimi=${enc(deviceName)}"

    companion object {
        private const val PREFIX = "teltano://liita?"

        // Laitetunniste: 8–64 merkkiä kirjaimia, numeroita, alaviivoja tai väliviivoja.
        private val ID = Regex("[A-Za-z0-9_-]{8,64}")

        /**
         * Purkaa ja tarkistaa liittämistunnisteen. Palauttaa null, jos se ei ole validi.
         *
         * @param gpsHost jos annettu, gps-url:n isännän on oltava juuri tämä.
         */
        fun parse(text: String, gpsHost: String? = null): PairingCode? {
            // Surrounding whitespace is trimmed, so a code pasted with a trailing newline still
            // parses.
            val trimmed = text.trim()
            if (!trimmed.startsWith(PREFIX)) return null

            val params = HashMap<String, String>()
            for (part in trimmed.removePrefix(PREFIX).split('&')) {
                val eq = part.indexOf('=')
                // A part with no '=' or an empty key (eq == 0) rejects the whole code rather than
                // being skipped.
                if (eq <= 0) return null
                val value =
                    try {
                        // URLDecoder throws on malformed percent escapes such as "%zz". It also
                        // turns '+' into a space, which undoes URLEncoder's encoding of spaces in
                        // enc().
                        URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                    } catch (_: IllegalArgumentException) {
                        return null
                    }
                // If a key repeats, the last value wins. Unknown keys are stored but never read.
                params[part.substring(0, eq)] = value
            }

            if (params["v"] != "1") return null
            val gps = params["gps"] ?: return null
            val id = params["id"] ?: return null
            // The name is trimmed before the length and control-character checks, so "  x  " is
            // accepted as "x".
            val name = (params["nimi"] ?: return null).trim()

            // Tarkasta gps-url erikseen; polkuna vain juuri ("/").
            if (!validGpsUrl(gps, gpsHost)) return null
            if (!ID.matches(id)) return null
            if (name.isEmpty() || name.length > MAX_NAME) return null
            // Ei ohjausmerkkejä (\t \n \r …).
            if (name.any { it.isISOControl() }) return null
            return PairingCode(gps, id, name)
        }

        private const val MAX_NAME = 40

        private fun validGpsUrl(gps: String, gpsHost: String?): Boolean {
            if (!gps.startsWith("https://")) return false
            val url = gps.toHttpUrlOrNull() ?: return false
            // Ei käyttäjätunnuksia eikä salasanaa url:ssa.
            if (url.username.isNotEmpty() || url.password.isNotEmpty()) return false
            // Vain juuripolku; ei kyselyä eikä fragmenttia.
            if (url.encodedPath != "/" || url.query != null || url.fragment != null) return false
            // Jos isäntä on annettu, sen ja portin 443 on täsmättävä.
            return gpsHost == null || (url.host == gpsHost && url.port == 443)
        }

        private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

        /** Uusi laitetunniste `k` + 19 base32-merkkiä (95 bittiä; oletuksena SecureRandomista). */
        fun newDeviceId(random: Random = SecureRandom()): String =
            "k" + (1..19).map { BASE32[random.nextInt(32)] }.joinToString("")

        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
