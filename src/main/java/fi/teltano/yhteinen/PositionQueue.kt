/*
 * Holds pending fixes as a bounded FIFO in memory, mirrored by a file with one Fix line each.
 * Loading skips lines that Fix.fromLine rejects. add appends one line, while any drop of entries
 * rewrites the whole file through a temporary sibling.
 */
package fi.teltano.yhteinen

import java.io.File

/**
 * Jonossa odottavat pisteet, säilöttynä tiedostoon rivi kerrallaan. Operaatiot synkronoitu.
 */
class PositionQueue(
    private val file: File,
    private val maxSize: Int = 20_000,
) {
    private val items = ArrayDeque<Fix>()

    init {
        if (file.exists()) {
            file.forEachLine { line -> Fix.fromLine(line)?.let(items::addLast) }
        }
        // Example: with maxSize 20_000 and 20_003 stored lines, the three oldest are dropped and
        // then the file is rewritten.
        if (items.size > maxSize) {
            repeat(items.size - maxSize) { items.removeFirst() }
            rewrite()
        }
    }

    @Synchronized
    fun add(fix: Fix) {
        items.addLast(fix)
        // Täysi jono: vanhin pudotetaan ja tiedosto kirjoitetaan uudelleen.
        if (items.size > maxSize) {
            items.removeFirst()
            rewrite()
        } else {
            file.appendText(fix.toLine() + "\n")
        }
    }

    @Synchronized
    fun peek(max: Int): List<Fix> = items.take(max)

    @Synchronized
    fun removeFirst(count: Int) {
        if (count <= 0) return
        repeat(minOf(count, items.size)) { items.removeFirst() }
        rewrite()
    }

    @Synchronized
    fun size(): Int = items.size

    private fun rewrite() {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(items.joinToString("") { it.toLine() + "\n" })
        // If renaming over the existing file fails, the old file is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
