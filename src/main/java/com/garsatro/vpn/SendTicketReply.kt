/*
 * Uploads the attachments, posts the trimmed reply, clears the draft and reloads the ticket; any
 * failure goes to m.say.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun sendTicketReply(ctx: Context, m: AppModel, files: SnapshotStateList<Attach>, id: Long, msg: MutableState<String>, t: MutableState<Ticket?>, sending: MutableState<Boolean>) {
  try {
      val ready = uploadAll(ctx, m, files.toList())
      m.cab.reply(id, msg.value.trim(), ready)
      // This runs only after reply succeeds, so a failed send keeps the text and files.
      msg.value = ""
      files.clear()
      t.value = m.cab.ticket(id)
  } catch (e: Exception) {
      m.say(e.human)
  } finally { sending.value = false }
}
