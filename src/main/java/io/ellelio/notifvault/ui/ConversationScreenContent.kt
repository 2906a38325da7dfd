/*
 * Shows one captured conversation as a scrolling chat list, reading its messages from the view
 * model's vault only when the vault is unlocked. The message list from produceState drives
 * everything else: deriveChat turns it into day headers and bubbles plus the set of message ids
 * that have images, and the same list feeds the title and both export actions. Deleting goes
 * through a confirmation dialog, then the view model, then back navigation. The list scrolls to
 * its end whenever the newest message id changes.
 */
package io.ellelio.notifvault.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.ellelio.notifvault.R
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.ui.theme.Motion
import kotlinx.coroutines.launch

@Composable
fun ConversationScreen(
    conversationKey: String,
    pkg: String,
    onBack: () -> Unit,
    vm: VaultViewModel = viewModel(factory = VaultViewModel.Factory)
) {
    val context = LocalContext.current
    // The producer restarts only when conversationKey or pkg change. The vault and its unlocked
    // flag are read once at start, so locking or unlocking later does not restart it on its own.
    val messages by produceState<List<CapturedMessage>>(initialValue = emptyList(), conversationKey, pkg) {
        val vault = vm.vault
        // With no vault the list is set to empty and the producer returns without collecting
        // anything.
        if (vault == null) {
            value = emptyList()
            return@produceState
        }
        if (vault.isUnlocked) {
            vault.messagesWithImages(pkg, conversationKey).collect { value = it }
        } else {
            // When the vault is locked nothing is collected, and the producer just suspends until
            // it leaves composition.
            awaitDispose { null }
        }
    }
    val scope = rememberCoroutineScope()
    val confirmDelete = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }

    // The title uses the first message's conversation name if it is not blank, then that message's
    // sender, then the raw key. For example, a blank conversation with sender "X" shows "X", and
    // an empty list shows conversationKey.
    Scaffold(
        topBar = { TopAppBar(
            title = { Text(messages.firstOrNull()?.conversation?.ifBlank { null } ?: messages.firstOrNull()?.sender ?: conversationKey, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back)) } },
            actions = {
                IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete)) }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.cd_more_options)) }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        DropdownMenuItem(text = { Text(stringResource(R.string.action_export_conversation)) }, onClick = {
                            menuOpen.value = false
                            scope.launch {
                                // The export reads whatever list is in state when the item is
                                // tapped. An empty list is passed through as is.
                                val md = ExportManager.conversationMarkdown(messages)
                                context.startActivity(Intent.createChooser(ExportManager.shareMarkdown(context, md), null))
                            }
                        })
                        DropdownMenuItem(text = { Text(stringResource(R.string.action_export_attachments)) }, onClick = {
                            menuOpen.value = false
                            scope.launch {
                                // If there is no vault, written falls back to 0. Only a count
                                // above zero shows the saved-to message; otherwise the none
                                // message is shown.
                                val written = vm.vault?.let { ExportManager.saveAttachments(context, it, messages).written } ?: 0
                                val msg = if (written>0) context.getString(R.string.export_saved_to, context.getString(R.string.export_attachments_subdir))
                                          else context.getString(R.string.export_none)
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        })
                    }
                }
            }
        ) }
    ) { pad ->
        val derived = remember(messages) { deriveChat(messages) }
        // deriveChat runs again only when the messages list changes, because of
        // remember(messages).
        val items = derived.items
        val withImage = derived.withImage
        val listState = rememberLazyListState()
        // The effect is keyed on the last message's id. It runs at first load and when a newer
        // message arrives at the end, but not for changes earlier in the list.
        val last = messages.lastOrNull()?.id
        // The isNotEmpty check avoids scrolling to index -1 when there are no items.
        LaunchedEffect(last) { if (items.isNotEmpty()) listState.animateScrollToItem(items.size - 1) }
        LazyColumn(
            state = listState,
            modifier = Modifier.padding(pad),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // LazyColumn requires unique keys. So deriveChat must give at most one header per
            // epoch day and one bubble per message id. The "d" prefix keeps header keys in their
            // own string form, apart from message ids.
            items(items = items, key = { when (it) { is ChatItem.DayHeader -> "d" + it.epochDay; is ChatItem.Bubble -> it.msg.id } },
                  contentType = { when (it) { is ChatItem.DayHeader -> "header"; is ChatItem.Bubble -> "bubble" } }) { item ->
                Box(Modifier.animateItem(fadeInSpec = Motion.effects(), placementSpec = Motion.spatial(), fadeOutSpec = Motion.effects())) {
                // The image flag is a membership test on the derived set. attachmentBytes is
                // passed as a function reference, so the bubble decides when to fetch bytes.
                when (item) {
                    is ChatItem.DayHeader -> DaySeparator(item.label)
                    is ChatItem.Bubble -> MessageBubble(
                        item.msg, item.showSender, item.msg.id in withImage,
                        vm::attachmentBytes
                    )
                } }
            }
        }
    }

    // The dialog is placed outside the Scaffold and stays shown while confirmDelete is true.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(stringResource(R.string.dialog_delete_conversation)) },
            text = { Text(stringResource(R.string.dialog_delete_conversation_body)) },
            confirmButton = {
                val onConfirm = remember(vm, conversationKey, pkg, onBack) { {
                    // The dialog is closed before the delete is requested, and navigation back
                    // happens last. The lambda is remembered against vm, key, pkg and onBack, so
                    // it is rebuilt only when those change.
                    confirmDelete.value = false
                    vm.deleteConversation(conversationKey, pkg)
                    onBack()
                } }
                TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text(stringResource(R.string.action_cancel)) } }
        )
    }
}
