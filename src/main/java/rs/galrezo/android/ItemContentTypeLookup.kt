/*
 * Applies contentType to the item at a numeric position; an argument that is not a Number fails
 * the cast.
 */
package rs.galrezo.android

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(position: Any?): Any? = invoke((position as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
