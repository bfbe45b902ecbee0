package analytics

/** An analytics event that carries no data; kind says what happened. */
class Message(val kind: Int)
