/*
 * Content-type function that returns null whatever argument it receives.
 */
package rs.galrezo.android

/** Default content type of the lazy list; always returns null. */
private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
