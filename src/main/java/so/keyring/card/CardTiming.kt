package so.keyring.card

import android.util.Log

/**
 * Per-phase profiling of the card round trips, logged to logcat (tag `KeyringTiming`) with a
 * per-operation total.
 *
 * [ENABLED] is a compile-time constant gating all capture logic and logging.
 */
object CardTiming {
    const val ENABLED = true

    private var startNs = 0L
    private var lastNs = 0L
    private val phases = ArrayList<Pair<String, Long>>(6)

    /** Start timing a new operation. No-op unless [ENABLED]. */
    fun begin() {
        if (!ENABLED) return
        startNs = System.nanoTime()
        lastNs = startNs
        phases.clear()
    }

    /** Record the elapsed time since the last [mark] (or [begin]) under [label]. No-op unless [ENABLED]. */
    fun mark(label: String) {
        if (!ENABLED || startNs == 0L) return
        val now = System.nanoTime()
        phases.add(label to (now - lastNs))
        lastNs = now
    }

    /** Emit the per-phase breakdown and total (ms) for [op], then reset. No-op unless [ENABLED]. */
    fun report(op: String) {
        if (!ENABLED || startNs == 0L) return
        val totalMs = (lastNs - startNs) / 1_000_000
        val detail = phases.joinToString("  ") { (n, d) -> "$n ${d / 1_000_000}" }
        Log.i("KeyringTiming", "[$op] $detail  total $totalMs")
        startNs = 0L
    }
}
