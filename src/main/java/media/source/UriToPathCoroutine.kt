/*
 * Turns a content uri into a readable file path. It first queries the DATA column; if that fails
 * in any way, it copies the stream into a new temp file in the cache dir and returns that file's
 * path. Exceptions thrown while copying go to the caller.
 */
package media.source

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

class UriToPathCoroutine(
    private val context: Context,
    private val uris: List<Uri>,
    private val taskIndex: Int
) {
    suspend fun toPath(): String {
        val uri = uris[taskIndex]
        val contentResolver = context.contentResolver
        var cursor: Cursor? = null
        return try {
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            cursor = contentResolver.query(uri, projection, null, null, null)
                ?: throw Exception()
            val column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            // An empty cursor makes getString throw, and a null value makes the !! throw, so both
            // cases fall through to the copy.
            cursor.moveToFirst()
            cursor.getString(column)!!
        } catch (e: Exception) {
            // No file path available: copy the content into the cache directory
            val cache = File.createTempFile("${System.currentTimeMillis()}", ".mp4", context.cacheDir)
            // If openInputStream returns null, the path of the empty temp file is still returned.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(cache).use { outputStream ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = inputStream.read(buffer)
                        // A return value of -1 marks the end of the stream, and 0 is treated as
                        // the end as well.
                        if (read <= 0) break
                        outputStream.write(buffer, 0, read)
                    }
                }
            }
            cache.absolutePath
        } finally {
            cursor?.close()
        }
    }
}
