/*
 * Runs one compression job for the uri at taskIndex, with concurrency limited by a shared
 * semaphore. It resolves the uri to a path and passes it through FileCompressors with false. It
 * then runs CompressTask on the default dispatcher, and on success calls FileCompressors again
 * with true. Outcomes are reported through onSuccess, onFailure or onCancelled, and a cache copy
 * of the input is deleted on every exit.
 */
package media.source

import android.content.Context
import android.net.Uri
import compress.config.CompressOptions
import compress.config.CompressRequest
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class CompressCoroutine(
    private val semaphore: Semaphore,
    private val context: Context,
    private val options: CompressOptions,
    private val request: CompressRequest,
    private val taskIndex: Int,
    private val callback: CompressListener,
    private val uris: List<Uri>
) {
    suspend fun run(scope: CoroutineScope) {
        // This flag guards the release in finally, so a cancellation while waiting in acquire
        // never releases a permit that was never taken.
        var acquired = false
        var cache: File? = null
        var compressed: File? = null
        try {
            semaphore.acquire()
            acquired = true
            // Calling async and then await at once runs the lookup as a child of scope, and any
            // exception it throws reaches the catch below.
            val path = scope.async {
                UriToPathCoroutine(context, uris, taskIndex).toPath()
            }.await()
            // Only paths under the cache dir are marked for deletion, such as copies made by
            // UriToPathCoroutine. The prefix match is case-sensitive.
            if (path.startsWith(context.cacheDir.path, false)) {
                cache = File(path)
            }
            // A null result ends the run with no callback at all. The finally block still releases
            // the permit and deletes the cache copy.
            val target = FileCompressors.compress(context, path, options, request.suffixes[taskIndex], false)
                ?: return
            compressed = target
            // CompressTask gets both the original uri and the intermediate file's path.
            val compressionResult = withContext(DEFAULT_DISPATCHER) {
                CompressTask(taskIndex, context, uris[taskIndex], target.path, request, callback).run()
            }
            if (compressionResult.success) {
                // A null result from this second pass is reported to onSuccess as a null path.
                val output = FileCompressors.compress(
                    context,
                    compressionResult.path,
                    options,
                    request.suffixes[taskIndex],
                    true
                )
                callback.onSuccess(
                    taskIndex,
                    compressionResult.size,
                    output?.path,
                    compressionResult.duration,
                    compressionResult.videoFormat,
                    compressionResult.targetSizeMet,
                    compressionResult.passesUsed
                )
            } else {
                // The intermediate file is removed before reporting. Delete errors are swallowed
                // so that the callback still fires.
                try {
                    compressed?.takeIf { it.exists() }?.delete()
                } catch (ignored: Exception) {
                }
                if (compressionResult.cancelled) {
                    callback.onCancelled(taskIndex)
                } else {
                    callback.onFailure(
                        taskIndex,
                        compressionResult.failureMessage ?: "An error has occurred!",
                        compressionResult.errorType
                    )
                }
            }
        } catch (e: Throwable) {
            // Thrown errors get the same cleanup of the intermediate file before they are
            // reported.
            try {
                compressed?.takeIf { it.exists() }?.delete()
            } catch (ignored: Exception) {
            }
            // On the JVM, kotlinx's CancellationException is a typealias of this class, so
            // coroutine cancellation takes this branch.
            if (e is CancellationException) {
                callback.onCancelled(taskIndex)
            } else {
                val message = e.message ?: "An error has occurred!"
                // For example, a FileNotFoundException becomes NOT_FOUND, and any type not listed
                // becomes UNKNOWN.
                val errorType = when (e) {
                    is SecurityException -> ErrorType.PERMISSION
                    is FileNotFoundException -> ErrorType.NOT_FOUND
                    else -> ErrorType.UNKNOWN
                }
                callback.onFailure(taskIndex, message, errorType)
            }
        } finally {
            if (acquired) semaphore.release()
            try {
                // This runs on every exit path, including the early return after a null compress
                // result.
                cache?.takeIf { it.exists() }?.delete()
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        private val DEFAULT_DISPATCHER = Dispatchers.Default
    }
}
