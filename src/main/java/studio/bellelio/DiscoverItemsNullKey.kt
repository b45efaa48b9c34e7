/*
 * Key function that ignores its item and always returns null.
 */
package studio.bellelio

object DiscoverItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
