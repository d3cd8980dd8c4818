/*
 * Holds one page of items and whether more pages follow.
 */
package rs.galrezo.android

data class HistoryPage<T>(
    val items: List<T>,
    val hasMore: Boolean
)
