/*
 * Bundles a pair stamp, decoder stats and an integer kind.
 */
package player

import app.util.Pair

class StatsEvent(val stamp: Pair, val stats: DecoderStats, val kind: Int)
