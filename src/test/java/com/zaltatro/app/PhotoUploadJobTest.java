package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Job 18: choose photos from the phone's gallery, preview, options, upload. */
public class PhotoUploadJobTest extends AppTest {

    /** The phone's MediaStore: images of two folders, files made by the test. */
    public static class Media extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>(); // _id, bucket_id, bucket name, file

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
            for (Object[] r : rows) {
                if (id != null && !id.equals(String.valueOf(r[0])))
                    continue;
                if (args != null && !args[0].equals(String.valueOf(r[1])))
                    continue;
                Object[] values = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    String col = projection[k];
                    values[k] = col.equals(MediaStore.Images.Media._ID) ? r[0]
                            : col.equals(MediaStore.Images.Media.BUCKET_ID) ? r[1]
                            : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? r[2]
                            : col.equals(MediaStore.Images.Media.ORIENTATION) ? 0 : null;
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            for (Object[] r : rows)
                if (uri.getLastPathSegment().equals(String.valueOf(r[0])))
                    return ParcelFileDescriptor.open((File) r[3], ParcelFileDescriptor.MODE_READ_ONLY);
            throw new FileNotFoundException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static File png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(w / 2, h / 2, 0xFF8000);
        File f = File.createTempFile("gallery", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Two images of two folders in the phone's MediaStore (also used by other jobs' tests). */
    static void setupGallery() throws Exception {
        Media.rows.clear();
        Media.rows.add(new Object[] { 11, 100, "Camera", png(320, 240) });
        Media.rows.add(new Object[] { 12, 200, "Screenshots", png(240, 320) });
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The images' bytes: a stream of the provider's file descriptor can't be closed on this
        // JVM (Robolectric moves FileDescriptor.fd by reflection), so the resolver serves them.
        for (Object[] r : Media.rows)
            serve(imageUri((Integer) r[0]), (File) r[3]);
    }

    static Uri imageUri(int id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    static void serve(Uri uri, File file) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Before
    public void gallery() throws Exception {
        setupGallery();
    }

    /** Hands the result of from to the activity that started it, under its request code. */
    static void returnResult(Activity to, ShadowActivity.IntentForResult started, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).callOnActivityResult(started.requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void chooseFromGalleryAndUploadToAlbum() {
        signIn(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent i = new Intent(KApplication.current, PhotosActivity.class);
        i.putExtra("com.zaltatro.app.aid", 1L);
        i.putExtra("com.zaltatro.app.uid", "1");
        PhotosActivity photos = start(PhotosActivity.class, i);
        GridView gv = photos.findViewById(R.id.gv_photos);
        waitFor("photos", () -> gv.getAdapter().getCount() == 2);

        // Upload → "from gallery": the app's own gallery of every image.
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toChooser = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(PhotoChooserActivity.class.getName(), toChooser.intent.getComponent().getClassName());
        PhotoChooserActivity all = start(PhotoChooserActivity.class, toChooser.intent);
        GridView grid = all.findViewById(R.id.PhoneImageGrid);
        waitFor("gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // The folders list, then the folder "Camera", then its one photo.
        all.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult toBuckets = shadowOf(all).getNextStartedActivityForResult();
        PhotoChooserBucketsActivity buckets = start(PhotoChooserBucketsActivity.class, toBuckets.intent);
        waitFor("folders", () -> shows(buckets, "Camera") && shows(buckets, "Screenshots"));
        View camera = null;
        GridView bgrid = buckets.findViewById(R.id.PhoneImageGrid);
        for (int k = 0; k < bgrid.getChildCount(); k++)
            if (texts(bgrid.getChildAt(k)).contains("Camera"))
                camera = bgrid.getChildAt(k).findViewById(R.id.thumbImage);
        camera.performClick();
        ShadowActivity.IntentForResult toBucket = shadowOf(buckets).getNextStartedActivityForResult();
        PhotoChooserActivity folder = start(PhotoChooserActivity.class, toBucket.intent);
        GridView fgrid = folder.findViewById(R.id.PhoneImageGrid);
        waitFor("folder", () -> fgrid.getChildCount() == 1);

        // A tap on the photo previews it; a tap on its box selects it.
        fgrid.getChildAt(0).performClick();
        PhotoChooserPreviewActivity preview = start(PhotoChooserPreviewActivity.class, nextStarted(folder));
        waitFor("preview", () -> ((android.widget.ImageView) preview.findViewById(R.id.img_photo_view)).getDrawable() != null);
        fgrid.getChildAt(0).findViewById(R.id.checkBoxParent).performClick();
        folder.findViewById(R.id.btn_done).performClick();
        returnResult(buckets, toBucket, folder);
        returnResult(all, toBuckets, buckets);
        returnResult(photos, toChooser, all);

        // The options: a caption, then upload.
        ShadowActivity.IntentForResult toOptions = shadowOf(photos).getNextStartedActivityForResult();
        PhotoUploadOptionsActivity options = start(PhotoUploadOptionsActivity.class, toOptions.intent);
        ((EditText) options.findViewById(R.id.caption)).setText("Morning at the lake");
        options.findViewById(R.id.btn_save).performClick();
        returnResult(photos, toOptions, options);

        waitFor("uploaded", () -> gv.getAdapter().getCount() == 3);
        JSONObject row = null;
        for (JSONObject p : server.store().table("photos"))
            if ("Morning at the lake".equals(p.optString("text")))
                row = p;
        assertNotNull(row);
        assertEquals(1, row.optLong("album_id"));
        assertEquals(1, row.optLong("owner_id"));
        assertEquals(KApplication.current.getString(R.string.photo_added_to_album), ShadowToast.getTextOfLatestToast());
    }

    /** The profile's new avatar: chosen, cropped square, uploaded, saved as the profile photo. */
    @Test
    public void avatarFromProfileThroughSquareCrop() {
        signIn(1);
        Intent i = new Intent(KApplication.current, ProfileInfoActivity.class);
        i.putExtra("com.zaltatro.app.user_id", "1");
        ProfileInfoActivity profile = start(ProfileInfoActivity.class, i);
        ProfileFragment fragment = (ProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.news_container);
        fragment.onOptionsItemSelected(new RoboMenuItem(1014));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // avatar
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // gallery
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(profile).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(imageUri(12)));

        ShadowActivity.IntentForResult toOptions = shadowOf(profile).getNextStartedActivityForResult();
        PhotoUploadOptionsActivity options = start(PhotoUploadOptionsActivity.class, toOptions.intent);
        options.findViewById(R.id.btn_save).performClick();
        returnResult(profile, toOptions, options);

        ShadowActivity.IntentForResult toCrop = shadowOf(profile).getNextStartedActivityForResult();
        SinglePhotoViewer crop = start(SinglePhotoViewer.class, toCrop.intent);
        waitFor("crop laid out", () -> crop.img_photo_view.getWidth() > 0);
        crop.findViewById(R.id.btn_ok).performClick();
        returnResult(profile, toCrop, crop);

        waitFor("profile photo saved", () -> server.store().user(1).has("photo_file"));
        long pid = server.store().user(1).optLong("photo_id");
        JSONObject photo = server.store().get("photos", 1, pid);
        assertEquals(-6, photo.optLong("album_id"));
    }

    /** The position of the dialog's item with this label. */
    static int item(AlertDialog dialog, int stringId) {
        String label = KApplication.current.getString(stringId);
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int k = 0; k < items.getCount(); k++)
            if (label.equals(String.valueOf(items.getItem(k))))
                return k;
        throw new AssertionError("no item " + label);
    }

    /** A group's cover: chosen, cropped, uploaded to the cover server, shown on the group page. */
    @Test
    public void groupCoverThroughCrop() {
        signIn(1);
        Intent i = new Intent(KApplication.current, GroupActivity.class);
        i.putExtra("com.zaltatro.app.group_id", 1L);
        GroupActivity group = start(GroupActivity.class, i);
        waitFor("group", () -> shows(group, "Photo Club") && KApplication.db.isAdminOrEditorInGroup(1L, 1L));
        assertEquals(View.GONE, group.coverView.getVisibility());

        group.showEditOptionsDialog();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        edit.getListView().performItemClick(null, item(edit, R.string.cover), 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // gallery
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        shadowOf(group).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(imageUri(11)));
        ShadowActivity.IntentForResult next = shadowOf(group).getNextStartedActivityForResult();
        if (next.intent.getComponent().getClassName().equals(PhotoUploadOptionsActivity.class.getName())) {
            PhotoUploadOptionsActivity options = start(PhotoUploadOptionsActivity.class, next.intent);
            options.findViewById(R.id.btn_save).performClick();
            returnResult(group, next, options);
            next = shadowOf(group).getNextStartedActivityForResult();
        }
        SinglePhotoViewer crop = start(SinglePhotoViewer.class, next.intent);
        waitFor("crop laid out", () -> crop.img_photo_view.getWidth() > 0);
        crop.findViewById(R.id.btn_ok).performClick();
        returnResult(group, next, crop);

        waitFor("cover saved", () -> server.store().group(1).has("cover"));
        waitFor("cover shown", () -> group.coverView.getVisibility() == View.VISIBLE);
    }

    /** A drawing (brush set in the paint settings) sent as a photo in a new message. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paintedPictureSentInMessage() {
        signIn(1);
        Intent i = new Intent(KApplication.current, NewMessageActivity.class);
        i.putExtra("com.zaltatro.app.chat_id", 0L);
        i.putExtra("com.zaltatro.app.user_id", "2");
        NewMessageActivity compose = start(NewMessageActivity.class, i);
        compose.findViewById(R.id.btn_add_attachment).performClick();
        AlertDialog attach = ShadowAlertDialog.getLatestAlertDialog();
        attach.getListView().performItemClick(null, item(attach, R.string.label_attach_graffiti), 0);
        ShadowActivity.IntentForResult toPaint = shadowOf(compose).getNextStartedActivityForResult();
        PaintActivity paint = start(PaintActivity.class, toPaint.intent);

        // The brush settings: a wider brush, taken back by the paint screen.
        int size = PaintActivity.brushSize;
        try {
            paint.onOptionsItemSelected(new RoboMenuItem(3));
            ShadowActivity.IntentForResult toSettings = shadowOf(paint).getNextStartedActivityForResult();
            SettingsPaint settings = start(SettingsPaint.class, toSettings.intent);
            ((android.widget.SeekBar) settings.findViewById(R.id.sb_brush_size)).setProgress(40);
            settings.findViewById(R.id.btn_done).performClick();
            returnResult(paint, toSettings, settings);
            assertEquals(40f, paint.mPaint.getStrokeWidth(), 0f);

            long t = android.os.SystemClock.uptimeMillis();
            paint.paintView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 40, 60, 0));
            paint.paintView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 160, 200, 0));
            paint.paintView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 160, 200, 0));
            paint.onOptionsItemSelected(new RoboMenuItem(5));
            returnResult(compose, toPaint, paint);
        } finally {
            PaintActivity.brushSize = size;
        }

        waitFor("drawing uploaded", () -> NewMessageActivity.attachments.size() == 1);
        String attached = (String) NewMessageActivity.attachments.get(0);
        long pid = Long.parseLong(attached.substring(attached.indexOf('_') + 1));
        assertEquals("photo1_" + pid, attached);
        assertNotNull(server.store().get("photos", 1, pid));

        ((EditText) compose.findViewById(R.id.tb_new_message_text)).setText("my drawing");
        compose.findViewById(R.id.btn_new_message_send).performClick();
        waitFor("sent", compose::isFinishing);
        List<JSONObject> sent = server.store().where("messages", m -> "my drawing".equals(m.optString("text")));
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).optLong("to_id"));
        assertTrue(sent.get(0).optJSONArray("attachments").toString().contains(attached));
    }

    /** The app's gallery asks for the media permission first; an empty choice is refused. */
    @Test
    public void galleryPermissionAndEmptyChoice() {
        signIn(1);
        Intent i = new Intent(KApplication.current, PhotosActivity.class);
        i.putExtra("com.zaltatro.app.aid", 1L);
        i.putExtra("com.zaltatro.app.uid", "1");
        PhotosActivity photos = start(PhotosActivity.class, i);
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Only the permission request starts, not the gallery.
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(photos).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(photos).getNextStartedActivityForResult());
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES },
                shadowOf(photos).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toChooser = shadowOf(photos).getNextStartedActivityForResult();
        PhotoChooserActivity chooser = start(PhotoChooserActivity.class, toChooser.intent);
        chooser.findViewById(R.id.btn_done).performClick();
        assertFalse(chooser.isFinishing());
        assertEquals(KApplication.current.getString(R.string.please_select_at_least_one_image), ShadowToast.getTextOfLatestToast());
    }

    /** Two photos of the gallery uploaded to the wall, one after the other, then posted. */
    @Test
    public void twoPhotosUploadedToWallPost() {
        signIn(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Intent i = new Intent(KApplication.current, WallPostActivity.class);
        i.putExtra("com.zaltatro.app.owner_id", 1L);
        WallPostActivity post = start(WallPostActivity.class, i);
        post.findViewById(R.id.btn_add_attachment).performClick();
        AlertDialog attach = ShadowAlertDialog.getLatestAlertDialog();
        attach.getListView().performItemClick(null, item(attach, R.string.label_photo), 0);
        AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
        from.getListView().performItemClick(null, item(from, R.string.from_gallery), 0);
        ShadowActivity.IntentForResult toChooser = shadowOf(post).getNextStartedActivityForResult();
        PhotoChooserActivity chooser = start(PhotoChooserActivity.class, toChooser.intent);
        GridView grid = chooser.findViewById(R.id.PhoneImageGrid);
        waitFor("gallery", () -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.checkBoxParent).performClick();
        grid.getChildAt(1).findViewById(R.id.checkBoxParent).performClick();
        chooser.findViewById(R.id.btn_done).performClick();
        returnResult(post, toChooser, chooser);

        ShadowActivity.IntentForResult toOptions = shadowOf(post).getNextStartedActivityForResult();
        PhotoUploadOptionsActivity options = start(PhotoUploadOptionsActivity.class, toOptions.intent);
        options.findViewById(R.id.btn_save).performClick();
        returnResult(post, toOptions, options);
        waitFor("both uploaded", () -> post.attachments.size() == 2);

        ((EditText) post.findViewById(R.id.tb_text)).setText("Two views of the lake");
        post.findViewById(R.id.btn_save).performClick();
        waitFor("posted", post::isFinishing);
        List<JSONObject> rows = server.store().where("wall", w -> "Two views of the lake".equals(w.optString("text")));
        assertEquals(1, rows.size());
        org.json.JSONArray att = rows.get(0).optJSONArray("attachments");
        assertEquals(2, att.length());
        for (int k = 0; k < 2; k++)
            assertTrue(att.optString(k).startsWith("photo1_"));
    }
}
