package com.zaltatro.app;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AppBackground {
	/**
	 * Copies the picked picture to files/message_bgs/app_bg, the same file a settings backup
	 * restores, so the background survives the loss of the picker's permission. On failure the
	 * original Uri is returned.
	 */
	public static Uri makeLocalCopy(Uri uri) {
		InputStream input = null;
		OutputStream output = null;
		try {
			Context context = KApplication.current;
			File dir = new File(context.getFilesDir(), "message_bgs");
			dir.mkdirs();
			File file = new File(dir, "app_bg");
			File tmp = new File(dir, "app_bg.tmp");
			input = context.getContentResolver().openInputStream(uri);
			output = new FileOutputStream(tmp);
			Helper.CopyStream(input, output);
			output.close();
			input.close();
			if (!tmp.renameTo(file))
				throw new IOException("rename failed");
			uri = Uri.fromFile(file);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			Helper.closeStream(output);
			Helper.closeStream(input);
		}
		return uri;
	}
}
