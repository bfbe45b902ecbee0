/*
 * Supplies a Size from a suspending call, so a resolver may wait until the size is known.
 */
package image.size

interface SizeResolver {
    suspend fun resolve(): Size
}
