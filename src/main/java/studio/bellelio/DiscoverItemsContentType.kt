/*
 * Maps a list index to the content type of the item there; an index outside items throws.
 */
package studio.bellelio

class DiscoverItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
