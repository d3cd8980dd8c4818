/*
 * Forwards the item's link to the supplied onOpenLink callback on each call and does no opening
 * itself.
 */
package rs.galrezo.android

/** Opens the link of the recommendation item. */
private class OpenLinkAction(
    private val onOpenLink: (String) -> Unit,
    private val item: RecommendationItem,
) : () -> Unit {
    override fun invoke() {
        onOpenLink(item.link)
    }
}
