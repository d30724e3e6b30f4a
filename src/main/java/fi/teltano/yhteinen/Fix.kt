/*
 * Holds one position sample with optional readings, and converts it to and from a
 * semicolon-separated text line. toLine writes missing optional values as empty fields and the two
 * flags as 1 or 0. fromLine reverses this, and also accepts 9-field lines that lack the trailing
 * low-battery flag, which then reads as false.
 */
package fi.teltano.yhteinen

/** Yksi havainto. */
data class Fix(
    val timeMillis: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Float? = null,   // m/s (URL:ssa solmuina, ks. [OsmAndRequest.url])
    val bearing: Float? = null,    // °
    val altitude: Double? = null,  // m
    val accuracy: Float? = null,   // m
    val battery: Int? = null,      // %
    val charging: Boolean = false, // puhelin latautuu
    val lowBattery: Boolean = false, // akkuhälytys, ks. [LowBattery]
) {
    /** Rivin osat ;-erotettuina. */
    fun toLine(): String = listOf(
        timeMillis,
        lat,
        lon,
        speedMps ?: "",
        bearing ?: "",
        altitude ?: "",
        accuracy ?: "",
        battery ?: "",
        if (charging) 1 else 0,
        if (lowBattery) 1 else 0,
    ).joinToString(";")

    companion object {
        /** Jäsentää rivin. Null jos rivi ei ole kelvollinen tallenne. */
        fun fromLine(line: String): Fix? {
            // Trimming drops a trailing newline before splitting, and split keeps empty fields, so
            // "5;60.0;25.0;;;;;;0" yields 9 parts with blank optional readings.
            val p = line.trim().split(';')
            // 9 osaa = ilman akkuhälytyslippua, 10 = lipun kanssa.
            if (p.size != 9 && p.size != 10) return null
            return try {
                val lat = p[1].toDouble()
                val lon = p[2].toDouble()
                // Out-of-range coordinates reject the whole line rather than being clamped, and
                // this return leaves fromLine directly with null.
                if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
                // Only the text "1" sets a flag; any other value in those fields gives false
                // without rejecting the line.
                Fix(
                    timeMillis = p[0].toLong(),
                    lat = lat,
                    lon = lon,
                    speedMps = p[3].orNull { it.toFloat() },
                    bearing = p[4].orNull { it.toFloat() },
                    altitude = p[5].orNull { it.toDouble() },
                    accuracy = p[6].orNull { it.toFloat() },
                    battery = p[7].orNull { it.toInt() },
                    charging = p[8] == "1",
                    lowBattery = p.getOrNull(9) == "1",
                )
            } catch (_: NumberFormatException) {
                // A malformed time, coordinate or optional number discards the line instead of
                // throwing to the caller.
                null
            }
        }

        // An empty field becomes null without calling parse, but non-empty text that fails to
        // parse throws, so one bad optional reading rejects the whole line.
        private fun <T> String.orNull(parse: (String) -> T): T? =
            if (isEmpty()) null else parse(this)
    }
}
