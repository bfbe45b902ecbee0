package image.size

/** The view's laid-out size less its padding, or null while it has no area. */
fun ViewTarget.getSize(): PixelSize? {
    val width = view.width - view.paddingLeft - view.paddingRight
    val height = view.height - view.paddingTop - view.paddingBottom
    return if (width > 0 && height > 0) PixelSize(width, height) else null
}
