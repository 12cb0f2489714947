/*
 * Keeps one album's photos in memory for a given owner and loads pages of them from the session
 * API into both this list and the local database. refreshInThread fetches from the start and
 * replaces the album's stored photos, loadMore fetches from the current list size and appends, and
 * fetchPhotos reads the cached set without using the network. Both callbacks set state and then
 * call listener, so the listener decides what to redraw. downloadPhotos chooses the API call by
 * album id: -10000, -9000 and -1000 have their own calls and every other id uses the regular album
 * request.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.util.Log;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SimpleListener;

import java.util.ArrayList;

public class PhotoList {

    public final long album_owner_id;
    public final long aid;
    public boolean rev;
    /**
     * -1 before any load, 1 while loading, 0 after a page of more than 50 photos, 3 after a page
     * of 50 or fewer, and 2 after an error.
     */
    public int state = -1;
    public final int page_size = 100;

    public ArrayList<Photo> photos = new ArrayList<> ();
    public SimpleListener listener;

    /**
     * The sort order is fixed here once: the listed album ids always get true, and any other id
     * takes PhotosActivity.getRev() as it is at construction.
     */
    public PhotoList (long album_owner_id, long aid, SimpleListener listener) {
        super ();
        // these special albums are always requested in reverse order
        if (aid == -6 || aid == -15 || aid == -7 || aid == -9000) {
            rev = true;
        } else {
            rev = PhotosActivity.getRev();
        }

        this.album_owner_id = album_owner_id;
        this.aid = aid;
        this.listener = listener;
        // Both this list and its listener are registered with LeakDetector.
        LeakDetector.getInstance ().monitorObject (this);
        LeakDetector.getInstance ().monitorObject (this.listener);
    }

    /**
     * Built with a null activity; loadMore sets the activity before each request.
     */
    public final Callback callback_load_more = new Callback (null) {
        @Override
        public void error (Throwable ex) {
            super.error (ex);
            state = 2;
            if (listener != null) {
                listener.call ();
            }
        }

        @Override
        public void ready (Object obj) {
            final ArrayList new_content = (ArrayList) obj;
            final long user_id = Long.parseLong (KApplication.session.getMid ());

            long start = System.nanoTime();
            KApplication.db.createOrUpdatePhotos(new_content, user_id);
			// Unlike the refresh callback, no album rows are deleted first, so earlier pages stay
			// stored alongside the new one.
			KApplication.db.createAlbumPhotos (new_content, aid, album_owner_id);
			Helper.reportDbWriteDuration(start, "pl_recreatePhotos2");

            Log.i("Kate.PhotoList", "Create album photos duration "+ (System.nanoTime() - start) / 1000000 + " ms" );

			photos.addAll (new_content);
			countersRefreshed(new_content);

            // With a page size of 100, a page of 100 photos sets 0, meaning more may follow, while
            // a page of 30 sets 3.
            if (new_content.size () > 50) {
                state = 0;
            } else {
                state = 3;
            }
            if (listener != null) {
                listener.call ();
            }
        }

    };

    /**
     * Built with a null activity; refreshInThread sets the activity before each request.
     */
    public final Callback callback = new Callback (null) {
        @Override
        public void error (Throwable ex) {
            super.error (ex);
            state = 2;
            if (listener != null) {
                listener.call ();
            }
        }

        @Override
        public void ready (Object obj) {
            // The whole list is replaced, so after a refresh only the first page is held in
            // memory.
            photos = (ArrayList) obj;
            final long user_id = Long.parseLong (KApplication.session.getMid ());
            
            long start = System.nanoTime();
			KApplication.db.createOrUpdatePhotos(photos, user_id);
			// Deleting before creating drops photos that are no longer in the result from the
			// cached album.
			KApplication.db.deleteAlbumPhotos (aid, album_owner_id);
			KApplication.db.createAlbumPhotos (photos, aid, album_owner_id);
            Helper.reportDbWriteDuration(start, "pl_recreatePhotos1", 0.5f);

            Log.i("Kate.PhotoList", "Recreate album photos duration "+ (System.nanoTime() - start) / 1000000 + " ms" );

			countersRefreshed(photos);

			if (photos.size () > 50) {
				state = 0;
			} else {
				state = 3;
			}
			if (listener != null) {
				listener.call ();
			}
      }
    };

    public final void countersRefreshed (ArrayList<Photo> new_content) {
        // The ids -1000 and -9000 skip the marking; for every other album, each loaded pid is
        // marked in PhotoViewerActrivity.updated_counts.
        if (aid == -1000 || aid == -9000)
            return;

        for (Photo p : new_content) {
            PhotoViewerActrivity.updated_counts.put(p.pid, true);
        }
    }

    /**
     * Blocks on the calling thread, and a null offset starts the listing from the beginning.
     */
    public void downloadPhotos (final Integer offset, final Callback callback, final Activity activity) {
        
        Integer page_size = this.page_size;
        if (aid == -10000) {
            KApplication.session.getNewPhotoTags (offset, page_size, callback, activity);
            return;
        }
        if (aid == -9000) {
            KApplication.session.getUserPhotos (album_owner_id, offset, page_size, rev,callback, activity);
            return;
        }
        if (aid == -1000) {
            // This call always passes true where the other calls pass rev.
            KApplication.session.getAllPhotos (album_owner_id, offset, page_size, true, callback, activity);
            return;
        }

        KApplication.session.getPhotos (album_owner_id, aid, offset, page_size, rev, callback, activity);
    }

	/**
	 * The offset is the current list size, read when the thread runs; with 100 photos loaded the
	 * next request starts at 100.
	 */
	public void loadMore (final BaseActivity activity) {
        callback_load_more.setActivity (activity);
        state = 1;
        new Thread (() -> downloadPhotos(photos.size (), callback_load_more, activity)).start();
    }

    public void refreshInThread(BaseActivity activity) {
        callback.setActivity(activity);
        state = 1;
        activity.showProgressBar(true);
        // A null offset requests the first page, which callback then stores in place of the
        // album's cached rows.
        new Thread (() -> downloadPhotos(null, callback, activity)).start();
    }

    /**
     * Replaces the list with the cached album photos. On any error the previous list is kept, and
     * the error is printed and reported.
     */
    public void fetchPhotos () {
        try {
            final long user_id = Long.parseLong (KApplication.session.getMid ());

            long start = System.nanoTime();
            photos = KApplication.db.getPhotos(KApplication.db.fetchPhotos(aid, album_owner_id, user_id));
            Helper.reportDbReadDuration(start, "pl_getPhotos", null);
        } catch (Throwable ex) {
            ex.printStackTrace ();
            Helper.reportError (ex);
        }
    }
}
