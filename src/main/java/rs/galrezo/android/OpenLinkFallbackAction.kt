/*
 * Passes item.link to onOpenLink on each call and leaves the actual opening to that callback.
 */
package rs.galrezo.android

/** Opens the link of the recommendation item. */
private class OpenLinkFallbackAction(
    private val onOpenLink: (String) -> Unit,
    private val item: RecommendationItem,
) : () -> Unit {
    override fun invoke() {
        onOpenLink(item.link)
    }
}
