/*
 * Holds the single title value that is passed along with background compression work.
 */
package video.compress

data class BackgroundParams(
    val title: String
)
