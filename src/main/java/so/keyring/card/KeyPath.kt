/*
 * Turns a derivation path such as "m/44'/0" into ints, dropping an optional m prefix and setting
 * the top bit on components ending in ', h or H.
 */
package so.keyring.card

/**
 * Path string -> array of uint32 with the hardened bit (0x80000000) set where marked.
 */
object KeyPath {
    fun parse(path: String): IntArray {
        var p = path.trim()
        if (p.startsWith("m") || p.startsWith("M")) p = p.substring(1)
        p = p.trimStart('/')
        if (p.isEmpty()) return IntArray(0)
        return p.split("/").map { comp ->
            val hardened = comp.endsWith("'") || comp.endsWith("h") || comp.endsWith("H")
            val num = comp.trimEnd('\'', 'h', 'H').toLong()
            require(num in 0..0x7FFFFFFFL) { "path component out of range: $comp" }
            val v = num.toInt()
            // For example, "44'" gives 44 or 0x80000000, which prints as the negative Int
            // -2147483604.
            if (hardened) v or Int.MIN_VALUE else v
        }.toIntArray()
    }
}
