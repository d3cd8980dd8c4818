/*
 * Casts a numeric position to Int and returns key(items[index]), so 2 gives key(items[2]).
 */
package rs.galrezo.android

private class ItemKeyLookup2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(position: Any?): Any? = invoke((position as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
