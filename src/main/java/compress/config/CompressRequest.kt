package compress.config

import java.util.concurrent.atomic.AtomicBoolean
import media.source.CompressionConfig

/** One compression run: a name suffix per entry, the config, and the flag that cancels it. */
data class CompressRequest(
    val suffixes: List<String>,
    val config: CompressionConfig,
    val cancelled: AtomicBoolean
)
