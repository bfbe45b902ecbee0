package video.compress

/** Parsed edit-mode parameters. */
data class EditParams(
    val trimStartMs: Long?,
    val trimEndMs: Long?,
    val rotationDegrees: Int?,
    val brightness: Double?,
    val contrast: Double?,
    val saturation: Double?
)
