package player

/** The decoder's counters; readers synchronize on it to see the decoder thread's updates. */
class DecoderStats
