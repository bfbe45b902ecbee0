package compress.config

/**
 * Where outputs go: outputPath names the output file of a single entry; otherwise outputs go into
 * outputDir under the work file's name, or stay where they were produced if neither is set.
 */
data class CompressOptions(
    val outputDir: String?,
    val outputPath: String?
)
