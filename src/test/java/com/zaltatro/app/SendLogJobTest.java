package com.zaltatro.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.utils.ErrorReporter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 38 (send logs and error reports): error reports go to the log; "Send logs" collects the log
 * and hands the user's text, device details and the log file to a mail app.
 */
public class SendLogJobTest extends AppTest {
    @Test
    public void sendLogsWithTheUsersText() throws Exception {
        signIn(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An error report made before the user sends the logs.
        ErrorReporter.report(new IllegalStateException("the player lost its track"));

        // Settings' "Send logs" row opens the send screen.
        Settings settings = start(Settings.class, null);
        MainScreenJobTest.tapPreference(settings.getListView(), "send_logs");
        Intent open = nextStarted(settings);
        assertEquals(SendLogActivity.class.getName(), open.getComponent().getClassName());
        SendLogActivity a = start(SendLogActivity.class, open);
        EditText text = a.findViewById(R.id.text);

        // Empty text is refused.
        a.findViewById(R.id.button_send_log).performClick();
        assertEquals(a.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(a));

        text.setText("The player stops after one track");
        a.findViewById(R.id.button_send_log).performClick();
        waitFor("the mail intent", a::isFinishing);
        Intent mail = nextStarted(a);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"logs@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("User message: The player stops after one track\n"));
        assertTrue(body, body.contains("Package: com.zaltatro.app"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zaltatro.app.provider", log.getAuthority());
        assertTrue(body, body.endsWith("Лог прикреплён"));
        // The attached log is the app's own log (logcat's), with the error report in it.
        String attached;
        try (java.io.InputStream in = a.getContentResolver().openInputStream(log)) {
            attached = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        assertTrue(attached, attached.contains("I/Kate.LongPoll: Starting LongPoll"));
        assertTrue(attached, attached.contains("E/Kate.Error: report v="));
        assertTrue(attached, attached.contains("java.lang.IllegalStateException: the player lost its track"));
    }

    @Test
    public void knownQuestionIsAnsweredAndStillSentOnRequest() {
        signIn(1);
        SendLogActivity a = start(SendLogActivity.class, null);
        ((EditText) a.findViewById(R.id.text)).setText("Я забыл пароль");
        a.findViewById(R.id.button_send_log).performClick();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(answer.isShowing());
        assertNull(nextStarted(a));

        // "No, I still want to ask": the logs go out with the text.
        answer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the mail intent", a::isFinishing);
        // Without a mounted card the log can't be attached; the text says so.
        String body = nextStarted(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("User message: Я забыл пароль"));
        assertTrue(body, body.endsWith("Не удалось прикрепить лог"));
    }

    @Test
    public void forgottenHiddenDialogsPasswordGetsItsOwnAnswer() {
        signIn(1);
        SendLogActivity a = start(SendLogActivity.class, null);
        ((EditText) a.findViewById(R.id.text)).setText("Забыл пароль от скрытых диалогов");
        a.findViewById(R.id.button_send_log).performClick();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(answer.isShowing());
        // The advice for the hidden dialogs' password, not the page restore link.
        String shown = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("пароль от скрытых диалогов"));
        assertFalse(shown, shown.contains("/restore"));
    }

    @Test
    public void errorReportsGoToTheLogOncePerStack() {
        RuntimeException e = new RuntimeException("bad row");
        ErrorReporter.report(e);
        ErrorReporter.report(e);
        long reports = ShadowLog.getLogsForTag("Kate.Error").stream().filter(l -> l.throwable == e).count();
        assertEquals(1, reports);
    }
}
