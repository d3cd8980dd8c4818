/*
 * Casts a numeric position to Int and returns contentType for that item, so 0 gives
 * contentType(items[0]).
 */
package rs.galrezo.android

private class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(position: Any?): Any? = invoke((position as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
