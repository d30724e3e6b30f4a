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
    val accuracyM: Float? = null,
    /** Lähetysjonossa odottavien paikkojen määrä. */
    val queued: Int = 0,
    /** Laitteen akkuprosentti, jos tiedossa. */
    val battery: Int? = null,
    /** Verkkoyhteyden kuvaus. */
    val network: String = "",
    /** Vikaa kuvaava lyhyt teksti, jos sellainen on. */
    val error: String? = null,
)
