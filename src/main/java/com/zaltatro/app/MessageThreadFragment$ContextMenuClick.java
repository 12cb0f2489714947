/*
 * Dispatches a tap in a message's context menu. The tapped row's action code picks a method on the
 * owning fragment, and each tap is then reported.
 */
package com.zaltatro.app;

import android.content.DialogInterface;

import com.zaltatro.app.api.Message;

import java.util.ArrayList;

public class MessageThreadFragment$ContextMenuClick implements DialogInterface.OnClickListener {
    public final MessageThreadFragment owner;
    public final ArrayList menuItems;
    public final Message message;
    public final String mid;
    public final boolean isFromQueue;
    public final int indexInQueue;
    public final long longMid;
    public final ArrayList urls;
    public final String text;
    public final int position;

    public MessageThreadFragment$ContextMenuClick(MessageThreadFragment owner, ArrayList menuItems, Message message, String mid, boolean isFromQueue, int indexInQueue, long longMid, ArrayList urls, String text, int position) {
        this.owner = owner;
        this.menuItems = menuItems;
        this.message = message;
        this.mid = mid;
        this.isFromQueue = isFromQueue;
        this.indexInQueue = indexInQueue;
        this.longMid = longMid;
        this.urls = urls;
        this.text = text;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int item) {
        // The dialog's item index maps back to the menuItems list, so that list must be in the
        // same order as the rows shown. The stored code, not the index, picks the action.
        switch(((MenuItemDetails)this.menuItems.get(item)).code) {
            case 0:
                this.owner.setAsRead(this.mid);
                break;
            case 4:
                // A message still in the send queue has no server copy to delete. It is removed
                // from the queue by its index, and the list is queried again so it disappears.
                if (!this.isFromQueue) {
                    this.owner.selectMessageForDelete(this.longMid);
                } else {
                    this.owner.queue.remove(this.indexInQueue);
                    owner.requeryOnUiThread();
                }
                break;
            case 5:
                Helper.displayLinksMenu(this.urls, this.owner.getActivity());
                break;
            case 6:
                Helper.copyText(MessageThreadFragment.getTextToCopy(this.text, this.message), this.owner.getActivity());
                break;
            case 8:
                this.owner.markAsImportant(this.longMid, this.message.important, this.position);
                break;
            // 12345 opens a further menu for the same message and row position.
            case 12345:
                this.owner.showSubmenu(this.position, this.message);
                break;
            case 101:
                this.owner.selectMessage(this.longMid);
                break;
            // Codes 101 and 103 do the same thing here: both select the message.
            case 103:
                this.owner.selectMessage(this.longMid);
                break;
            case 104:
                // This restarts the send queue, then queries the list again so the queued rows
                // show their new states.
                this.owner.queue.start();
                this.owner.requeryOnUiThread();
                break;
            case 105:
                this.owner.reply(this.message.cmid);
                break;
            case 106:
                this.owner.editMessage(this.longMid, this.text, this.message);
                break;
            case 109:
                // The reply-mode flag is set before the message is selected, so the selection is
                // made in reply mode.
                this.owner.selected_mode_for_reply = true;
                this.owner.selectMessage(this.longMid);
                break;
            case 111:
                MessageThreadFragment.downloadVoice(this.message, this.owner.getActivity());
                break;
            case 112:
                this.owner.downloadPhotos(this.message);
                break;
            case 113:
                this.owner.showReactionsMenu(this.message);
                break;
            // The reaction is added on a new thread, so the dialog's click handler returns without
            // waiting. It always passes reaction 1 for this code.
            case 114:
                (new Thread(() -> {
                    this.owner.addReaction(1, this.message);
                })).start();
                break;
            case 116:
                this.owner.recogniseVoice(this.message);
                break;
            case 1111:
                this.owner.showReaders(this.message);
        }

        // The report name is "contextmenu_" plus the code, so code 6 is sent as "contextmenu_6".
        // It runs after any case, including codes with no branch.
        Helper.reportItemClick(this.owner.getActivity().getClass().getSimpleName(), "contextmenu_" + ((MenuItemDetails)this.menuItems.get(item)).code);
    }
}
