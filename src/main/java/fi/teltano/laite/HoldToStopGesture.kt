package fi.teltano.laite

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Pitkän painalluksen ele: odota ensimmäinen kosketus, merkitse pito
 * päälle, odota nosto tai peruutus ja merkitse pito pois kummassakin
 * tapauksessa.
 */
internal suspend fun AwaitPointerEventScope.holdToStopGesture(
    holding: MutableState<Boolean>
) {
    awaitFirstDown()
    holding.value = true
    waitForUpOrCancellation()
    // waitForUpOrCancellation returns on a lift and on a gesture cancel, so holding is cleared in
    // both cases.
    holding.value = false
}
