package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of README (not a test: surefire runs it only when named): the stand-in server,
 * then the launcher activity as the host starts it, with KApplication as the Application. It signs
 * in as anna and saves what the screens show under target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + server.url());
        // No account yet: the launcher hands on to the accounts screen and from there to sign-in.
        Activity launcher = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity screen = launcher;
        for (Intent next; (next = nextStarted(screen)) != null && !(screen instanceof LoginActivity2); )
            screen = start(classOf(next), next);
        shot(screen, "1-sign-in.png");

        ((EditText) screen.findViewById(R.id.username)).setText("anna");
        ((EditText) screen.findViewById(R.id.password)).setText("anna-pass");
        screen.findViewById(R.id.login_btn).performClick();
        Activity login = screen;
        waitFor("sign-in", login::isFinishing);

        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitFor("the dialogs of the stand-in", () -> shows(main, "Weekend trip"));
        shot(main, "2-main.png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
    }

    private static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name).getAbsolutePath());
    }
}
