/*
 * Does periodic housekeeping on the IntentService worker thread. For each intent it runs a
 * cache-size check, reports table sizes, and then trims the photos, albumphoto and users tables
 * when their row counts pass fixed limits. Each count and each clean is timed with System.nanoTime
 * and reported. One catch covers all steps, so a throw in an early step skips the later ones and
 * is reported.
 */
package com.zaltatro.app;

import android.app.IntentService;
import android.content.Intent;

public class CleanupService extends IntentService {

    public CleanupService() {
        super("Kate.CleanupService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
    	try {
    		
    		// The steps run in order, so a failed cache check also skips every table clean below.
    		Helper.checkCacheSizeSometimes(this);
    	    Helper.reportTableSize();
    		
    		cleanPhotosTable();
        	cleanAlbumPhotosTable();
        	cleanUsersTable();

        } catch (Throwable throwable) {
        	throwable.printStackTrace();
            Helper.reportError(throwable);
        }
    }

    public final void cleanPhotosTable() {
    	long tic = System.nanoTime();
    	long photos_count = KApplication.db.getRowCount("photos");
        Helper.reportDbReadDuration(tic, "getRowCount_photos", null);

        // Only counts strictly above 22000 trigger a clean; exactly 22000 is left alone.
        if (photos_count > 22000) {
        	tic = System.nanoTime();
        	KApplication.db.cleanTable("photos");
            Helper.reportDbWriteDuration(tic, "cleanTable_photos");
        }
    }
    
    public final void cleanAlbumPhotosTable() {
    	long tic = System.nanoTime();
    	long photos_count = KApplication.db.getRowCount("albumphoto");
        Helper.reportDbReadDuration(tic, "getRowCount_albumphoto", null);

        // Same pattern as photos, with a limit of 9000 rows.
        if (photos_count > 9000) {
        	tic = System.nanoTime();
        	KApplication.db.cleanTable("albumphoto");
            Helper.reportDbWriteDuration(tic, "cleanTable_albumphoto");
        }
    }
    
    public final void cleanUsersTable() {
    	long tic = System.nanoTime();
    	long users_count = KApplication.db.getRowCount("users");
        Helper.reportDbReadDuration(tic, "getRowCount_users", null);

        // Same pattern again, with a limit of 40000 user rows.
        if (users_count > 40000) {
        	tic = System.nanoTime();
        	KApplication.db.cleanTable("users");
            Helper.reportDbWriteDuration(tic, "cleanTable_users");
        }
    }
}
