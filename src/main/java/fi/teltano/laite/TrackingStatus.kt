package fi.teltano.laite

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Yhteinen, prosessin laajuinen tieto paikannuksen tilasta.
 */
object TrackingStatus {
    private val mutable = MutableStateFlow(TrackingState())

    val state: StateFlow<TrackingState> = mutable

    fun update(change: (TrackingState) -> TrackingState) {
        // update retries the function if another writer changes the state first, so change should
        // have no side effects.
        mutable.update(change)
    }
}
