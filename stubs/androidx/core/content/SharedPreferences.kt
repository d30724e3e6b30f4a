/*
 * Stand-in for androidx.core-ktx's SharedPreferences.edit { } extension, which is not served here.
 */
package androidx.core.content

import android.content.SharedPreferences

/** Tekee muutokset yhdellä editorilla ja tallentaa ne taustalla (apply). */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
