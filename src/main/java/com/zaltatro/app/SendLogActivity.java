/*
 * Lets the user describe a problem and send it along with the logs. The text first goes through
 * AnswerParser, and a recognized question gets a canned answer dialog with clickable links. From
 * that dialog the user can still choose to send. Unrecognized text, or a parser failure, goes
 * straight to LogCollector.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.utils.AnswerParser;
import com.zaltatro.utils.AnswerType;

public class SendLogActivity extends BaseActivity
{
    public EditText text;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_log_layout);
        setHeaderTitle(R.string.send_logs);
        setButtonsBg();

        text = (EditText) findViewById(R.id.text);

        findViewById(R.id.button_send_log).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a completely empty field is rejected; text made of whitespace still goes
                // through.
                String prb_text = text.getText().toString();
                if (prb_text.isEmpty())
                {
                    Toast.makeText(SendLogActivity.this, R.string.please_enter_text, Toast.LENGTH_LONG).show();
                    return;
                }
                try
                {
                    AnswerType answer = AnswerParser.parse(prb_text);

                    // a known question is answered right away instead of sending the logs
                    if (answer != AnswerType.UNKNOWN)
                    {
                        showAnswer(answer);
                        return;
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    Helper.reportError(e);
                }

                new LogCollector(SendLogActivity.this).execute(prb_text);
            }
        });
    }

    /**
     * The positive button only closes the dialog, while the negative button reads the field again
     * and sends it. The movement method is set after show(), because the dialog's message view
     * exists only once the dialog has been shown.
     */
    public final void showAnswer(AnswerType answer)
    {
        String answer_str = AnswerParser.getAnswer(answer);
        SpannableString s = new SpannableString(answer_str);
        Linkify.addLinks(s, Linkify.WEB_URLS);

        AlertDialog builder = new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton("Да, ответ понятен, вопрос можно не отправлять.", null
                )
                .setNegativeButton("Нет, ответ не понятен, хочу отправить вопрос чтобы разработчики ответили мне лично.", (dialog, which) -> {
                    new LogCollector(SendLogActivity.this).execute(text.getText().toString());
                }
                )
                .show();
        ((TextView)builder.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
