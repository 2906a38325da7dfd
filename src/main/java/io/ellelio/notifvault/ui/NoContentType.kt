package io.ellelio.notifvault.ui

/**
 * Returns null for every index, so all items share one content type.
 */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Any?): Nothing? = null
}
