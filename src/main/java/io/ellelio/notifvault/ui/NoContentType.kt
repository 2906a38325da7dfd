package io.ellelio.notifvault.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
