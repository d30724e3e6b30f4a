package fi.teltano.yhteinen

/** Akkuhälytyksen tilakone. */
object LowBattery {
    /** Hälytys käyntiin, kun varaus on enintään tämä prosentti. */
    const val LOW_AT = 20

    /** …ja pois vasta, kun varaus on vähintään tämä. */
    const val CLEAR_AT = 25

    /**
     * Seuraava tila annetuista mittausarvoista.
     *
     * - Lataus nollaa aina → `false`
     * - enintään [LOW_AT] → hälytys; paluu normaaliin vasta kun vähintään [CLEAR_AT]
     * - puuttuva akun varaus ei vaihda tilaa
     */
    fun next(wasLow: Boolean, level: Int?, charging: Boolean): Boolean = when {
        charging -> false
        level == null -> wasLow
        wasLow -> level < CLEAR_AT
        else -> level <= LOW_AT
    }
}
