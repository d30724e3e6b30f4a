package fi.teltano.laite

/**
 * Paikannuksen koko tila yhdessä säiliössä.
 */
data class TrackingState(
    /** Onko seuranta käynnissä. */
    val running: Boolean = false,
    /** Milloin seuranta käynnistyi; ensimmäisen paikan tuoreus lasketaan tästä. */
    val startedAtMs: Long? = null,
    /** Onko laitteen GPS päällä. */
    val gpsEnabled: Boolean = true,
    /** Viimeisimmän paikan aikaleima. */
    val lastFixAtMs: Long? = null,
    /** Viimeksi onnistuneesti lähetetyn paikan aikaleima. */
    val lastSentAtMs: Long? = null,
    /** Viimeisimmän paikan tarkkuus metreinä, jos sellainen on. */
    val accuracy: Float? = null,
    /** Lähetysjonossa odottavien paikkojen määrä. */
    val queueSize: Int = 0,
    /** Laitteen akkuprosentti, jos tiedossa. */
    val batteryPercent: Int? = null,
    /** Verkkoyhteyden kuvaus. */
    val networkLabel: String = "",
    /** Vikaa kuvaava lyhyt teksti, jos sellainen on. */
    val error: String? = null,
)
