package media.source

/** Why a compression failed; code is what the channel reports as failureType. */
enum class ErrorType(val code: String) {
    PERMISSION("permission"),
    NOT_FOUND("notFound"),
    UNSUPPORTED("unsupported"),
    UNKNOWN("unknown")
}
