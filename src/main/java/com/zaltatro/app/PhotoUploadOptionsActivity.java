/*
 * Lets the user review one or more picked image URIs before upload. It shows a downsampled,
 * rotation-corrected preview, a caption field and an edit hook for a single image, plus a resize
 * choice remembered in shared preferences. The caller passes the list in the "uris" extra, and the
 * upload button returns that list with the caption, resize code and rotation as the activity
 * result. Editing sends the first URI to an EDIT intent, and onActivityResult swaps in the
 * returned URI and recomputes the rotation and preview.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.content.FileProvider;

import com.zaltatro.utils.PhotoOrientationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoUploadOptionsActivity extends BaseActivity {
	private static final int REQUEST_EDIT = 3;

	/**
	 * Index 0 is the only entry that is previewed, edited or replaced.
	 */
	private ArrayList uris;
	private RadioGroup resizeSpinner;
	private ImageView imageView;
	/**
	 * Rotation read for the single image; it is used for the preview decode and returned to the
	 * caller, and stays 0 when several URIs are passed.
	 */
	int rotate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_upload_options);
		// The caller must supply "uris", because every size() check below dereferences it.
		uris = (ArrayList) getIntent().getSerializableExtra("uris");
		if (!getIntent().getBooleanExtra("show_caption", false) || uris.size() > 1) {
			findViewById(R.id.caption).setVisibility(View.GONE);
		}
		final Button uploadButton = (Button) findViewById(R.id.btn_save);
		uploadButton.setText(R.string.upload);
		uploadButton.setOnClickListener(listener);
		findViewById(R.id.edit).setOnClickListener(editListener);
		imageView = (ImageView) findViewById(R.id.preview);
		if(uris.size() == 1)
			rotate = PhotoOrientationHelper.getOrientation((Uri) uris.get(0));
		if (uris.size() == 1) {
			// Decoding runs on a worker thread, and only setImageBitmap is posted back, since
			// views may only be touched on the UI thread.
			new Thread(() -> {
                try {
                    showProgressBar(true);
                    final Bitmap bmp = getResampledImage((Uri) uris.get(0), PhotoUploadOptionsActivity.this, rotate, 600);
                    showProgressBar(false);
                    runOnUiThread(() -> imageView.setImageBitmap(bmp));
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }).start();
		} else
			imageView.setVisibility(View.GONE);
		resizeSpinner = (RadioGroup) findViewById(R.id.radio);
		final int resizeOption = getResizeOption();
		// resizeToId turns the stored code into the radio button to pre-check.
		resizeSpinner.check(resizeToId(resizeOption));

		findViewById(R.id.edit_info).setOnClickListener(editInfoClick);
		setButtonsBg();
		if(uris.size()>1)
		{
			findViewById(R.id.fl_button_bg).setVisibility(View.GONE);
			findViewById(R.id.fl_button_bg2).setVisibility(View.GONE);
		}
	}
	private final OnClickListener listener = new OnClickListener() {

		public void onClick(final View v) {
			final String caption = ((EditText) findViewById(R.id.caption)).getText().toString();
			final int resizeOption = idToResize(resizeSpinner.getCheckedRadioButtonId());
			saveResizeOption(resizeOption);
			final Intent intent = new Intent();
			intent.putExtra("uris", uris);
			intent.putExtra("caption", caption);
			intent.putExtra("resize_option", resizeOption);
			intent.putExtra("rotate", rotate);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Maps the checked radio id to a stored code: button3 gives 0, button2 gives 1, button4 gives
	 * 3, and anything else, including button1 or no selection (-1), gives 2.
	 */
	private int idToResize(int id) {
		if (id == R.id.button3)
			return 0;
		else if (id == R.id.button2)
			return 1;
		else if (id == R.id.button4)
			return 3;
		return 2;
	}

	/**
	 * Inverse of idToResize; any unknown code selects button1, so code 2 round-trips through
	 * button1.
	 */
	private int resizeToId(int resize) {
		if (resize == 0)
			return R.id.button3;
		else if (resize == 1)
			return R.id.button2;
		else if (resize == 3)
			return R.id.button4;
		return R.id.button1;
	}

	private void saveResizeOption(int size) {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("photo_resize_option1", size)
				.apply();
	}

	/**
	 * Defaults to code 1 (button2) before the user has ever uploaded.
	 */
	private static int getResizeOption() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("photo_resize_option1", 1);
	}

	private final OnClickListener editListener = new OnClickListener() {
		public void onClick(final View v) {
			try {
				final Intent intent = new Intent("android.intent.action.EDIT");
				Uri uri = (Uri) uris.get(0);
				if (uri.getScheme().equals("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					uri = FileProvider.getUriForFile(PhotoUploadOptionsActivity.this, "com.zaltatro.app.provider", new File(uri.getPath()));
				intent.setDataAndType(uri, "image/*");
				startActivityForResult(intent, REQUEST_EDIT);
			} catch (final ActivityNotFoundException e) {
				e.printStackTrace();
				showEditInfo();
			}
		}
	};

	// Some editors return a bare file path instead of a URI
	private Uri aviaryFix(Uri uri) {
		String pth = uri.toString();
		if (pth.startsWith("/") && pth.contains("AVIARY"))
			return Uri.parse("file://" + pth);
		return uri;
	}

	// Decodes the image downsampled to roughly "band" pixels on its larger side and applies the rotation
	public static Bitmap getResampledImage(Uri uri, Context ctx, int rotate, int band) {
		InputStream is = null;
		try {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, and the stream is reopened because that
			// decode consumed it.
			o.inJustDecodeBounds = true;
			is = ctx.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, o);
			Helper.closeStream(is);
			is = null;
			// Integer division. For example, 4000x3000 with band 600 gives max(6,5)=6, which the
			// decoder rounds down to the power of two 4, producing 1000x750. An image smaller than
			// band gives 0, replaced by 1.
			final int scale = Math.max(o.outWidth / band, o.outHeight / band);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale != 0 ? scale : 1;
			// RGB_565 uses half the memory of ARGB_8888 and drops alpha.
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			is = ctx.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, o2);
			Helper.closeStream(is);
			is = null;
			bmp = PhotoOrientationHelper.fixOrientation(bmp, rotate);
			return bmp;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			// Closes the stream if an exception skipped the normal close; resetting is to null
			// after each close keeps this from closing a stream twice.
			Helper.closeStream(is);
		}
		return null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
			try {
				Log.i("Kate.PhotoUploadOptions", "REQUEST_EDIT OK");
				Log.i("Kate.PhotoUploadOptions", "data=" + data);
				if (data != null) {
					Uri newuri = data.getData();
					if (newuri != null) {
						newuri = aviaryFix(newuri);
						// Replacing entry 0 makes the upload send the edited image. The rotation
						// is re-read because the edited file can carry a different orientation.
						uris.set(0, newuri);
						rotate = PhotoOrientationHelper.getOrientation(newuri);
						// Unlike onCreate, this decode runs synchronously on the UI thread.
						Bitmap bmp = getResampledImage(newuri, this, rotate, 600);
						imageView.setImageBitmap(bmp);
					}

				}
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
	}


	/**
	 * Reached both from the info button and when no editor app is installed. Each of the four
	 * buttons opens a store listing for an image editor.
	 */
	public void showEditInfo() {
		View v = LayoutInflater.from(this).inflate(R.layout.photo_edit_info, null);
		v.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.shinycore.picsayfree");
			}
		});
		v.findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.adobe.psmobile");
			}
		});
		v.findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.aviary.android.feather");
			}
		});
		v.findViewById(R.id.button4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.alensw.PicFolder");
			}
		});
		new AlertDialog.Builder(this).setView(v).setPositiveButton("OK", null).setTitle(R.string.label_edit).create()
				.show();
	}

	private final OnClickListener editInfoClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			showEditInfo();
		}
	};

	/**
	 * A missing handler for the link is silently ignored.
	 */
	private void openLink(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
