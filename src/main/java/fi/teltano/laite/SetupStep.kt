/*
 * One setup step: its texts, done and enabled flags, a main action and an optional second one.
 */
package fi.teltano.laite

data class SetupStep(
    val title: String,
    val text: String,
    val done: Boolean,
    val enabled: Boolean,
    val button: String,
    val altButton: String? = null,
    val altAction: (() -> Unit)? = null,
    val action: () -> Unit
)
