package fi.teltano.laite

/**
 * Laitteen paikannuksen tila. Päätellään [TrackingState]:sta
 * [tila]-funktiolla.
 */
enum class Tila(val teksti: String, val ilmoitus: String) {
    /** Ei seurata lainkaan. */
    PYSAYTETTY("PYSÄYTETTY", "Teltano: seuranta pysäytetty"),
    /** Seurataan, mutta laitteen GPS on pois päältä. */
    GPS_POIS("GPS POIS PÄÄLTÄ", "Teltano: GPS pois päältä"),
    /** Juuri käynnistetty, ensimmäinen paikka vielä tulossa. */
    ODOTTAA_GPS("ODOTTAA GPS:ÄÄ", "Teltano odottaa GPS:ää"),
    /** Paikannus ei tuota tuoretta paikkaa. */
    EI_GPS("EI GPS-SIJAINTIA", "Teltano: ei GPS-sijaintia"),
    /** Paikkoja tulee, mutta niitä ei saada lähetettyä. */
    EI_LAHETA("EI LÄHETÄ", "Teltano: sijainti ei lähde"),
    /** Kaikki kunnossa, paikkoja lähetetään. */
    LAHETTAA("LÄHETTÄÄ", "Teltano lähettää sijaintia"),
}
