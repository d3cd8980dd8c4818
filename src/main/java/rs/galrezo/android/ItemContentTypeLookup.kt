/*
 * Applies contentType to the item at a numeric position; an argument that is not a Number fails
 * the cast.
 */
package rs.galrezo.android

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
