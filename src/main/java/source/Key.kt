package source

/** Names one period of the media; keys with the same uid are the same period. */
data class Key(val uid: Any)
