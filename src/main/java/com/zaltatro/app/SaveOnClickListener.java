/*
 * Handles the comment screen's save button: rejects a comment with neither text nor attachments,
 * may first show a ready answer dialog, and otherwise calls send with no sticker.
 */
package com.zaltatro.app;

import android.view.View;
import android.widget.Toast;

import com.zaltatro.utils.AnswerParser;
import com.zaltatro.utils.AnswerType;

public class SaveOnClickListener implements View.OnClickListener {

    private final NewCommentActivity activity;

    public SaveOnClickListener(NewCommentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.text = activity.tb_new_comment_text.getText().toString();
        // Text alone, attachments alone or both can be sent; only when both are empty does the
        // toast appear.
        if (activity.text.isEmpty() && activity.attachments.isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
        } else {
            try {
                // New posts in this group first get a ready answer, if one matches the question
                if (activity.edit == false && activity.owner_id == -26062647L && activity.reply_to_cid == null &&
                    (activity.replyCids == null || activity.replyCids.isEmpty())) {
                    AnswerType answer = AnswerParser.parse(activity.text);
                    if (answer != AnswerType.UNKNOWN) {
                        NewCommentActivity.showAnswer(answer, () -> activity.send(null), activity);
                        return;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            activity.send(null);
        }
    }
}
