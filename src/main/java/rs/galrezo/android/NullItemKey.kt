/*
 * Key function that ignores its argument and returns null for every item.
 */
package rs.galrezo.android

/** Default lambda of the lazy list; always returns null. */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
