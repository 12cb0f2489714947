/*
 * Turns taps and long presses on a document into actions. A tap opens the document by its type.
 * The long-press menu offers download, open, link copy, send, add-to-own-docs and, for editable
 * items, rename and delete. Rename and delete call the session on a new thread and report back
 * through DocClickHelperCallback, while the activity shows the progress bar during a rename.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.DownloadManagerHelper;

import java.util.ArrayList;

public class DocClickHelper {
    public BaseActivity context;
    /**
     * Notified after local rename or delete; it may be null, and each use checks for that.
     */
    public final DocClickHelperCallback callback;

    public DocClickHelper(BaseActivity _context, DocClickHelperCallback _callback) {
        context = _context;
        callback = _callback;
        // Delete results need no handling, so this callback's ready does nothing; it is built once
        // here and shared by every delete.
        callback_delete = new Callback(context) {
            @Override
            public void ready(Object data) {
            }
        };
    }

    /**
     * Tap entry point: passes download=true, so a document that is neither an image nor a GIF is
     * downloaded rather than opened in the browser.
     */
    public void click(final String url, final String title, final String ext,
                      final long doc_id,  final long owner_id, final String access_key) {
        openDoc(url, title, ext, true,  doc_id, owner_id, null, access_key);
    }

    public void click(final String url, final String title, final String ext,
                      final long doc_id,  final long owner_id, final String access_key, final String preview) {
        openDoc(url, title, ext, true, doc_id, owner_id, access_key,  preview);
    }

    /**
     * Each menu entry pairs a label with an action code, and the click handler looks the code up
     * by row position, so rows can be reordered without touching the switch. For example, for the
     * user's own doc with canEdit true, the third row yields code 4 and copies the link.
     */
    public boolean createContextMenu(final long doc_id, final long owner_id, final String url,
                             final String title, final String ext, boolean canEdit, final String access_key, final String preview) {
        final ArrayList<MenuItemDetails> list = new ArrayList<MenuItemDetails>();
        list.add(new MenuItemDetails(R.string.label_download, 1));
        list.add(new MenuItemDetails(R.string.open, 2));
        // Adding to own docs is offered only when the owner differs from the signed-in user's id,
        // which is parsed from the session's string.
        if (owner_id != Long.parseLong(KApplication.session.getMid()))
            list.add(new MenuItemDetails(R.string.add_to_my_docs, 5));
        list.add(new MenuItemDetails(R.string.label_copy_video_link, 4));
        list.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 7));
        if (canEdit) {
            list.add(new MenuItemDetails(R.string.label_edit, 6));
            list.add(new MenuItemDetails(R.string.delete, 3));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int code = list.get(which).code;
                switch (code) {
                    case 1: {
                        DownloadManagerHelper helper = new DownloadManagerHelper();
                        helper.downloadDoc(url, fixTitle(title, ext), ext, context);
                        break;
                    }
                    case 2: {
                        // The menu's open passes download=false, so types without a viewer go to
                        // the browser instead of being downloaded.
                        openDoc(url, title, ext, false, doc_id, owner_id, access_key, preview);
                        break;
                    }
                    case 3: {
                        // Deleting asks for confirmation first; only Yes reaches deleteDoc.
                        new AlertDialog.Builder(context).setTitle(R.string.please_confirm).setMessage(R.string.delete).setPositiveButton(
                                R.string.yes, (dialog1, which1) -> deleteDoc(doc_id, owner_id)).setNegativeButton(R.string.no, null).create().show();
                        break;
                    }
                    case 4: {
                        Helper.copyDocLink(owner_id, doc_id, context);
                        break;
                    }
                    case 5: {
                        GifViewActivity.addToMyDocs(owner_id, doc_id, access_key, context);
                        break;
                    }
                    case 6: {
                        showEditDocDialog(doc_id, owner_id, title);
                        break;
                    }
                    case 7: {
                        GifViewActivity.sendToFriend(owner_id, doc_id, access_key, context);
                        break;
                    }
                }
            }
        });
        if (!list.isEmpty()) {
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        return !list.isEmpty();
    }

    /**
     * Removes the row locally and notifies the owner before the server request starts, so the list
     * changes at once; the local removal is not undone here if the request fails.
     */
    private void deleteDoc(final long doc_id, final long owner_id) {
        KApplication.db.deleteDoc(doc_id, owner_id);
        if (callback != null)
            callback.docDeleted();
        new Thread() {
            public void run() {
                KApplication.session.deleteDoc(doc_id, owner_id, callback_delete, context);
            }
        }.start();
    }

    /**
     * Unlike delete, the local title changes only when the session reports true. The progress bar
     * shown before the thread starts is hidden on both success and error.
     */
    private void editDoc(final long owner_id, final long doc_id, final String title) {
        final Callback edit_callback = new Callback(context) {
            @Override
            public void ready(Object data) {
                if ((Boolean) data) {
                    KApplication.db.updateDocTitle(doc_id, owner_id, title);
                    if (callback != null)
                        callback.docEdited();
                }
                context.showProgressBar(false);
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                context.showProgressBar(false);
            }
        };
        context.showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.editDoc(owner_id, doc_id, title, null, edit_callback, context);
            }
        }.start();
    }

    public final Callback callback_delete;

    /**
     * Gives GIF downloads a .gif name: ext "GIF" with title "anim" yields "anim.gif", while
     * "anim.GIF" is kept as is. Other types are returned unchanged.
     */
    private String fixTitle(String title, String ext) {
        if ("gif".equalsIgnoreCase(ext) && !title.toLowerCase().endsWith(".gif"))
            return title + ".gif";
        return title;
    }

    /**
     * Picks a viewer from the title's suffix or the ext, whichever matches. Title "cat.PNG" with
     * ext "pdf" still opens in the photo viewer because the title is lowercased first. Images are
     * checked before GIFs, and only documents that are neither go to download or the browser.
     */
    private void openDoc(String url, String title, String ext,
                         boolean download, long doc_id,long owner_id, String access_key,  String preview) {
        if (title.toLowerCase().endsWith(".jpg") || title.toLowerCase().endsWith(".png") || title.toLowerCase().endsWith(".jpeg") ||
                "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext))
            Helper.openPhoto(url, context, title, preview);

        else if ("gif".equalsIgnoreCase(ext) || title.toLowerCase().endsWith(".gif"))
            GifViewActivity.startGifActivity(context, title, url, doc_id, owner_id, access_key);
        else if (download) {
            DownloadManagerHelper helper = new DownloadManagerHelper();
            helper.downloadDoc(url, fixTitle(title, ext), ext, context);
        } else
            Helper.openUrlInBrowser(url, context);

    }

    /**
     * Reuses the add_friend layout's text field for the new title, prefilled with the current one
     * and with the cursor at its end. Empty input shows a toast and sends nothing, and overlong
     * input is shortened before editDoc.
     */
    private void showEditDocDialog(final long doc_id, final long owner_id, String title) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.add_friend, null);
        final EditText et_message = (EditText) dialogView.findViewById(R.id.et_message);
        et_message.setHint(R.string.title);
        if (title != null) {
            et_message.setText(title);
            et_message.setSelection(title.length(), title.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_edit).setView(dialogView).setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int arg1) {
                String note = et_message.getText().toString();
                if (Helper.isNotEmpty(note)) {
                    if (note.length() > 128)
                        note = note.substring(0, 127);
                    editDoc(owner_id, doc_id, note);
                } else
                    context.displayToast(R.string.toast_empty_title);
            }
        }).setNegativeButton(R.string.label_cancel, null);
        Dialog fria = builder.create();
        fria.setCanceledOnTouchOutside(true);
        fria.show();
    }
    public static  interface DocClickHelperCallback {
        public void docEdited();

        public void docDeleted();
    }
}
