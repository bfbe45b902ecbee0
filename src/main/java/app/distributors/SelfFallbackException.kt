package app.distributors

/** Thrown when a distributor would be set to fall back from itself. */
class SelfFallbackException : Exception("A distributor cannot fall back from itself")
