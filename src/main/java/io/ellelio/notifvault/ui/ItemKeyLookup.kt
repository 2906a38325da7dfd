/*
 * Maps a list position to its message's key through the given key function.
 */
package io.ellelio.notifvault.ui

import io.ellelio.notifvault.data.CapturedMessage

internal class ItemKeyLookup(
    private val key: (CapturedMessage) -> Any,
    private val items: List<CapturedMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
