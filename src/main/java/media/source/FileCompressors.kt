package media.source

import android.content.Context
import compress.config.CompressOptions
import java.io.File
import java.io.IOException

object FileCompressors {
    private const val WORK_DIR = "compress"

    /**
     * With produced false, returns the work file the engine writes for the source at path: in the
     * cache, named after the source plus suffix; null if its directory cannot be made. With
     * produced true, path is that work file once written: it is moved to where options say and
     * the file there is returned; null if it cannot be moved.
     */
    fun compress(
        context: Context,
        path: String,
        options: CompressOptions,
        suffix: String,
        produced: Boolean
    ): File? {
        val source = File(path)
        if (!produced) {
            val dir = File(context.cacheDir, WORK_DIR)
            return if (dir.isDirectory || dir.mkdirs()) File(dir, "${source.nameWithoutExtension}$suffix.mp4") else null
        }
        val target = options.outputPath?.let(::File)
            ?: options.outputDir?.let { File(it, source.name) }
            ?: return source.takeIf { it.exists() }
        return try {
            source.copyTo(target, overwrite = true)
            source.delete()
            target
        } catch (e: IOException) {
            null
        }
    }
}
