/*
 * A full-screen finger-painting screen. Touches build a Path that is drawn live over an offscreen
 * ARGB bitmap and committed to it when the finger lifts, and each committed stroke pushes the
 * previous snapshot onto a small undo history. The activity owns one shared Paint, and
 * setBrushParameters rebuilds its colour, alpha, width, mask filter and transfer mode from the
 * static brush fields after the settings or colour screens return, after clearing, and when erase
 * is switched off. The options menu and the popup button are both filled by fillMenuItems and both
 * route through onOptionsItemSelected by item id. Saving writes the bitmap as PNG to a temp file
 * and returns its URI as the activity result.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.zaltatro.app.photoupload.PhotoChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PaintActivity extends Activity {
	/**
	 * Blur radius for the brush; 0 means no blur mask, and any positive value is used only while
	 * emboss is off.
	 */
	public static int brushBlur = 0;
	
	/**
	 * The top byte 0xe6 is 230, matching brushOpacity, but setBrushParameters overrides the alpha
	 * with brushOpacity anyway, so only the RGB part of this value reaches the paint.
	 */
	public static int brushColor = 0xe6336699;
	public static int brushOpacity = 230;
	public static int brushSize = 15;
	
	/**
	 * Takes precedence over blur in setBrushParameters.
	 */
	public static boolean enableEmboss;
	
	/**
	 * True while the paint draws in CLEAR mode; onErase toggles it, and the result handlers and
	 * clear reset it to false whenever they reapply the brush.
	 */
	public boolean enableErase;
    
	public MaskFilter    mEmboss;
	/**
	 * Replaced by each new blur filter built in setBrushParameters, but the paint is given the
	 * local filter directly.
	 */
	public MaskFilter    mBlur;
	
	public Paint mPaint;
    public MyView paintView;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	int color;
    	
    	// 2001 is the request code used by onSettings; its result carries no data, so the brush is
    	// simply rebuilt from the static fields.
    	if (requestCode == 2001 && resultCode == RESULT_OK) {
    		enableErase = false;
    		setBrushParameters();
    	}
    	
    	if (requestCode == 2003 && resultCode == RESULT_OK) {
    		// A missing extra gives 0, transparent black, but setBrushParameters then sets alpha
    		// to brushOpacity, so the brush becomes black at that opacity.
    		color = data.getIntExtra("com.zaltatro.app.color_selected", 0);
    		brushColor = color;
	    	enableErase = false;
	    	
	    	setBrushParameters();
    	}
    }
    
    /**
     * Serves as the Undo action (menu id 6), restoring the newest history snapshot.
     */
    public final void onCancel() {
    	if (paintView == null)
    		return;
    	
    	paintView.setPreviousBitmap();
    }
    
    public final void onClear() {
    	AlertDialog.Builder builder;
    	
    	builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(R.string.confirm_clear)
    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	paintView.clearCanvas();
    	    	enableErase = false;
    	    	setBrushParameters();
    	    }
    	})
    	.setNegativeButton(R.string.no, null);
    	builder.create().show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Display display;
    	int width, height;
    	
        super.onCreate(savedInstanceState);

        // Applied before any content is inflated so the string resources use the forced locale.
        ForceLocale.changeLocale(this);
        
       	getWindow().setFlags(
       			WindowManager.LayoutParams.FLAG_FULLSCREEN,
       			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		display = getWindowManager().getDefaultDisplay();
		
		// The drawing bitmap is sized to the whole display, so it covers the full-screen window.
		width = display.getWidth();
		height = display.getHeight();
        
        try {
        	paintView = new MyView(this, width, height);
        	
        	if (BaseActivity.getShowMenuFlag(this)) {
        		setContentView(R.layout.paint_view);
        		
        		// setup button menu
        		setupMenuButton();
        		
        		((ViewGroup)findViewById(R.id.paint_root)).addView(paintView, 0);
        	}
        	else {
        		setContentView(paintView);
        	}
        	
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(brushColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(brushSize);

            // Light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5 for the emboss
            // look.
            mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);

            mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
        	
            setBrushParameters();
        }
        catch (Throwable t) {
        	t.printStackTrace();
        	Helper.reportError(t);
        	
        	finish();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public void onDestroy() {
    	MyView view;
    	
    	// paintView stays null if its constructor threw in onCreate.
    	view = paintView;
    	if (view != null) {
    		view.onDestroy();
    	}
    	
    	super.onDestroy();
    }
    
    public final void onErase() {
		// Erase mode draws opaque CLEAR strokes with no mask, punching transparent pixels into
		// mBitmap; onDraw fills white beneath it, so erased areas show white.
		if (!enableErase) {
			mPaint.setXfermode(null);
			mPaint.setMaskFilter(null);
			mPaint.setAlpha(255);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		else {
			setBrushParameters();
		}
		
		// toggle value
		enableErase = !enableErase;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only an edited drawing asks for confirmation; an untouched one leaves normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && // if back button pressed
                (!paintView.getIsClean())) { // and image was edited
             AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setMessage(R.string.paint_confirm)
                   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           finish();
                       }
                   })
                   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {

                       }
                   });
             AlertDialog dialog = builder.create();
             dialog.show();
             return true; // prevent regular back button functionality
        }
        else {
        	return super.onKeyDown(keyCode, event);
        }
        
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// These ids match the ones assigned in fillMenuItems.
		switch (item.getItemId()) {
		case 1:
			showColorPicker();
			result = true;
			break;
		
		case 2:
			onErase();
			result = true;
			break;

		case 3:
			onSettings();
			result = true;
			break;
			
		case 4:
			onClear();
			result = true;
			break;
			
		case 5:
			onSave();
			result = true;
			break;
		
		case 6:
			onCancel();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Rebuilt each time so Undo appears only while the history holds a snapshot.
		menu.clear();
		fillMenuItems(menu);
		
        return true;
    }
    
    public final void onSave() {
    	File tempFile;
    	FileOutputStream fos = null;
    	Intent intent;
    	Uri uri;
    	
        try {
        	tempFile = PhotoChooser.getTempFile();
        	
        	fos = new FileOutputStream(tempFile);
			// PNG is lossless, so the quality argument 90 has no effect on the output.
			paintView.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			
			intent = new Intent();
			uri = Uri.fromFile(tempFile);
			// The caller receives the saved file's URI as a string under the "uri" key.
			intent.putExtra("uri", uri.toString());
			
			setResult(RESULT_OK, intent);
			finish();
        }
        catch (Exception e) {
			// On failure the screen stays open and no result is set; the finally block still
			// closes the stream.
			e.printStackTrace();
			Helper.reportError(e);
        }
        finally {
        	Helper.closeStream(fos);
        }
    }
    
    public final void onSettings() {
    	Intent intent;
    	
    	intent = new Intent();
    	intent.setClass(this, SettingsPaint.class);
    	
    	startActivityForResult(intent, 2001);
    }
	
    @Override
	public void onStart() {
		super.onStart();
		// The onStart and onStop pair keeps the shared counter balanced while this screen is
		// visible.
		ActivityCounter.increment();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	}
	
	/**
	 * Colour is set before alpha so brushOpacity wins over the colour's own alpha. Emboss takes
	 * priority over blur: for example, brushBlur 5 with emboss off gives a new BlurMaskFilter(5),
	 * while emboss on ignores brushBlur.
	 */
	public final void setBrushParameters() {
    	MaskFilter filter;
    	
        // Removes the CLEAR mode left by erase, so every call returns the paint to normal drawing.
        mPaint.setXfermode(null);
        
        mPaint.setColor(brushColor);
        mPaint.setAlpha(brushOpacity);
        mPaint.setStrokeWidth(brushSize);
        
        if (!enableEmboss
        	&& brushBlur > 0) {
        	// define blur filter
        	filter = new BlurMaskFilter(brushBlur, BlurMaskFilter.Blur.NORMAL);
        	mBlur = filter;
        	
            mPaint.setMaskFilter(filter);
        }
        else {
        	if (enableEmboss) {
        		mPaint.setMaskFilter(mEmboss);
        	} else {
        		mPaint.setMaskFilter(null);
        	}
        }
    }
	
	public final void setupMenuButton() {
    	View view;
    	View view_bg;
    	
		// find popup menu button
		view = findViewById(R.id.fl_button_menu);
		view_bg = findViewById(R.id.dark_transparent_bg);
		// Without the button in the layout, nothing is shown or wired.
		if (view == null) {
			return;
		}
		
		// show background
		if (view_bg != null) {
			view_bg.setVisibility(View.VISIBLE);
		}
		
		// show menu button
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new MenuOnClickListener());
    }
    
    public final void showColorPicker() {
    	Intent intent;
		
		intent = new Intent();
		intent.setClass(this, ColorPickerActivity.class);
		// Passes the paint's current colour, including the alpha already taken from brushOpacity,
		// as the picker's starting value.
		intent.putExtra("com.zaltatro.app.default_color", mPaint.getColor());
	    
	    startActivityForResult(intent, 2003);
    }
    
    public class MyView extends View {
        /**
         * Moves of less than 2 pixels on both axes are ignored, so jitter does not add curve
         * segments.
         */
        private static final float TOUCH_TOLERANCE = 2;

        public Bitmap       mBitmap;
        public final Canvas mCanvas;
        public final Path   mPath;
        
        public final Paint  mBitmapPaint;
        public float        mX, mY;
        /**
         * Goes false after the first real move and only clearCanvas sets it back; the back-key
         * prompt depends on it.
         */
        public boolean 	    isClean = true;
        /**
         * Set during a stroke only when the path actually moved; a tap still draws a dot on lift
         * but pushes no snapshot.
         */
        public boolean      bitmapChanged = false;

        /**
         * Undo snapshots with the newest at index 0, capped at two by saveCurrentBitmap.
         */
        public final ArrayList<Bitmap>	history_bitmaps = new ArrayList<Bitmap>();
        
        /**
         * Immutable copy of mBitmap as of the last commit; it becomes the history head when the
         * next stroke is committed.
         */
        public Bitmap		copy_mBitmap;
        
        public MyView(Context c, int width, int height) {
            super(c);
            
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            isClean = true;
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            
            // Initial snapshot of the blank bitmap, so the first stroke can be undone.
            copy_mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        
        /**
         * Pops the newest snapshot; the caller takes ownership, and null means there is nothing to
         * undo.
         */
        private Bitmap getPreviuosBitmap() {
        	Bitmap bitmap;
        	
        	try {
        		if (history_bitmaps.isEmpty()) {
        			return null;
        		}
        		
        		bitmap = history_bitmaps.get(0);
        		history_bitmaps.remove(bitmap);
        		
        		return bitmap;
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        		Helper.reportError(e);
        	}
        	
        	return null;
        }
        
        public void clearCanvas() {
        	// Fills with opaque white rather than transparency, then takes a fresh snapshot and
        	// recycles the whole history, so undo cannot cross a clear.
        	mCanvas.drawColor(0xFFFFFFFF);
        	isClean = true;
        	bitmapChanged = false;
        	
        	try {
	        	if (copy_mBitmap != null) {
	        		copy_mBitmap.recycle();
	        	}
	        	
	        	copy_mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
	        	
		        for (Bitmap bitmap : history_bitmaps) {
		        	bitmap.recycle();
		        }
		        
		        history_bitmaps.clear();
        	}
        	catch (Throwable t) {
        		t.printStackTrace();
        		Helper.reportError(t);
        	}
        	
        	invalidate();
        }
        
        public Bitmap getBitmap() {
            return mBitmap;
        }
		
		public boolean getIsClean() {
			return isClean;
		}
		
		public boolean hasPrevious() {
			return !history_bitmaps.isEmpty();
		}
		
		/**
		 * Recycles every bitmap the view owns; after this the view must not draw again.
		 */
		public void onDestroy() {
			try {
				// cleanup
				if (copy_mBitmap != null) {
					copy_mBitmap.recycle();
					copy_mBitmap = null;
				}
				
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				
				if (history_bitmaps != null
					&& !history_bitmaps.isEmpty()) {
					for (Bitmap bitmap : history_bitmaps) {
						bitmap.recycle();
	        		}
					
					history_bitmaps.clear();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}

		@Override
        public void onDraw(Canvas canvas) {
            // Layers a white background, then the committed bitmap, then the in-progress stroke
            // drawn with the shared paint.
            canvas.drawColor(0xFFFFFFFF);
            
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            canvas.drawPath(mPath, mPaint);
        }

        @Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
		public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    
                    // Snapshots only after strokes that moved, and resets the flag for the next
                    // stroke.
                    if (bitmapChanged) {
                    	saveCurrentBitmap();
                    }
                    
                    bitmapChanged = false;
                    break;
            }
            
            return true;
        }

		/**
		 * Trace: history [A] with copy B; a stroke gives [B, A] and copy C; the next stroke gives
		 * [C, B, A], which exceeds 2, so A is removed and recycled, leaving [C, B] and at most two
		 * undo steps.
		 */
		public final void saveCurrentBitmap() {
			try {
				if (mBitmap != null) {
					if (copy_mBitmap != null) {
						history_bitmaps.add(0, copy_mBitmap);
					}
					
					copy_mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);

					// limit to 2 bitmaps
					if (history_bitmaps.size() > 2) {
						Bitmap bitmap = history_bitmaps.get(history_bitmaps.size() - 1);
						
						history_bitmaps.remove(bitmap);
						
						bitmap.recycle();
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}
		
		/**
		 * Trace: history [C, B] with copy D; undo pops C, copies its pixels into mBitmap, recycles
		 * D, keeps C as the copy and leaves [B]. Pixels are copied rather than swapping bitmaps
		 * because mCanvas stays bound to mBitmap.
		 */
		public void setPreviousBitmap() {
			Bitmap bitmap;
			int [] pixels; 
			int width, height;
			
			try {
				bitmap = getPreviuosBitmap();
				if (bitmap == null) {
					return;
				}
				
				width = bitmap.getWidth();
				height = bitmap.getHeight();
				
				// Every snapshot is a copy of mBitmap, so the sizes match; a 1080x1920 bitmap
				// needs 2,073,600 ints, about 8 MB, for this buffer.
				pixels = new int [width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				
				// setup to mCanvas
				mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				
				// update copy
				if (copy_mBitmap != null) {
					copy_mBitmap.recycle();
				}
				
				copy_mBitmap = bitmap;
				
				// force repaint
				invalidate();
			}
			catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}

		public final void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if ((dx >= TOUCH_TOLERANCE)
            	|| (dy >= TOUCH_TOLERANCE)) {
                // The previous point is the control and the midpoint is the end, which smooths the
                // line: from (0,0) to (10,4) the segment ends at (5,2).
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                
                mX = x;
                mY = y;
                isClean = false;
                bitmapChanged = true;
            }
        }

		/**
		 * Drops any earlier path so each stroke starts fresh at the touch point.
		 */
		public final void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

		public final void touch_up() {
            // Finishes the curve at the last recorded point before the path is burned into
            // mBitmap.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
            
        }
    }
    
    public class MenuOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			showPopupMenu(v);
		}

		public final void showPopupMenu(View v) {
			Menu menu;
			PopupMenu popup;
			
			try {
				// Anchors the popup to the tapped menu button.
				popup = new PopupMenu(PaintActivity.this, v);
				menu = popup.getMenu();
				
				fillMenuItems(menu);
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// pass to activity
						return onOptionsItemSelected(item);
					}
				});
				
				popup.show();
			}
			catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}
	}

	public final void fillMenuItems(Menu menu) {
		if (paintView != null) {
			if (paintView.hasPrevious()) {
				// Undo is listed first and only while a snapshot exists; paintView may be null if
				// onCreate failed.
				menu.add(Menu.NONE, 6, 0, R.string.label_undo);
			}
		}
		
		menu.add(Menu.NONE, 1, 0, 	R.string.color);
		menu.add(Menu.NONE, 2, 0, 	R.string.erase);
		menu.add(Menu.NONE, 3, 0, 	R.string.label_menu_settings);
		menu.add(Menu.NONE, 4, 0, 	R.string.clear);
		menu.add(Menu.NONE, 5, 0, 	R.string.done);
	}
}
