/*
 * Turns a numeric position into a key by applying key to the entry of items at that index.
 */
package rs.galrezo.android

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(position: Any?): Any? = invoke((position as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
