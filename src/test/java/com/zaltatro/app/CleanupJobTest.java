package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.app.api.Photo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** Job 41: cache cleanup when the user leaves the app. */
public class CleanupJobTest extends AppTest {

    @Test
    public void leavingTheAppTrimsImageCacheAndPhotoTable() throws Exception {
        signIn(1);
        // An image cache over its limit (default size 20 MB: 20 * 1024 / 41 = 499 files) ...
        File dir = KApplication.getImageLoader().getCacheDir();
        // No avatar of the dialogs below may land in the cache after the cleanup has counted it.
        KApplication.getImageLoader().download_images = false;
        dir.mkdirs();
        for (File f : dir.listFiles())
            f.delete();
        for (int i = 0; i < 520; i++)
            try (FileOutputStream out = new FileOutputStream(new File(dir, "img" + i))) {
                out.write(i);
            }
        // ... and more stored photos than the table keeps.
        SQLiteDatabase db = KApplication.db.mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 1; i <= 22001; i++) {
                Photo p = new Photo();
                p.pid = i;
                p.owner_id = "1";
                KApplication.db.createPhoto(p);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The last screen of the app stops: cleanup starts. (Screens of earlier tests in this
        // process were never stopped.)
        ActivityCounter.visibleActivityCount = 0;
        ActivityController<DialogsActivity> c = Robolectric.buildActivity(DialogsActivity.class, new Intent()).setup();
        // The list's own load ends (state 0 or 3) only after its messages, photos included, are stored.
        waitFor("dialogs", () -> shows(c.get(), "Dmitry Sokolov")
                && (((MessagesFragment) c.get().fragment).state == 0 || ((MessagesFragment) c.get().fragment).state == 3));
        c.pause().stop();
        long photos = KApplication.db.getRowCount("photos");
        long users = KApplication.db.getRowCount("users");
        Intent i = started(CleanupService.class);
        Robolectric.buildService(CleanupService.class, i).create().get().onHandleIntent(i);

        assertEquals(499, dir.listFiles().length);
        // Above 22000 rows, 2000 go; below their limits the other tables stay.
        assertEquals(photos - 2000, KApplication.db.getRowCount("photos"));
        assertEquals(users, KApplication.db.getRowCount("users"));
    }

    /** The next start of this service that the app asked for. */
    private static Intent started(Class<?> service) {
        Intent i;
        while ((i = shadowOf(KApplication.current).getNextStartedService()) != null)
            if (service.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError(service.getSimpleName() + " was not started");
    }
}
