/*
 * Turns a function from message to content type into a lookup by list position.
 */
package io.ellelio.notifvault.ui

import io.ellelio.notifvault.data.CapturedMessage

internal class ItemContentTypeLookup(
    private val contentType: (CapturedMessage) -> Any?,
    private val items: List<CapturedMessage>,
) : (Int) -> Any? {
    /**
     * The index must be a valid position in items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
