/*
 * Shows one photo full screen in one of three modes chosen by intent extras: plain viewing with a
 * menu, confirming or removing the current account's tag, or drawing a rectangle to tag a user or
 * to crop an image given by uri. In the rectangle modes, the rectangle view records where it was
 * grabbed. The image's touch listener then moves the whole rectangle or one edge through getSide,
 * moveSide and moveTagRec, which share the corners x1..y2 and the layout params lp.
 * bitmapRealScale converts screen pixels to output pixels and is computed before the rectangle is
 * built. Network calls run on new threads, and their callbacks return to the UI thread to show
 * tags or finish with RESULT_OK.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.PhotoTag;
import com.zaltatro.app.api.User;
import com.zaltatro.app.imagezoom.ImageViewTouchBase;
import com.zaltatro.app.photoupload.UploadHelper;
import com.zaltatro.app.session.Callback;

import java.io.InputStream;
import java.util.ArrayList;

public class SinglePhotoViewer extends BaseActivity {
	
	/**
	 * account_tag_id is the tag_id of the first tag whose uid matches account_id; it stays 0 when
	 * no tag matches.
	 */
	public long account_id, account_tag_id;
	public ArrayList<PhotoTag> photoTags;
	public ImageView img_photo_view, tp;
	public Handler handlerTimer;
	public Runnable runnableTimer;
	public Photo photo;
	public RelativeLayout fl_tags_placeholder;
	public TextView tv_info, tv_info2, tv_info3;
	/**
	 * touch_x/touch_y are the grab point inside the rectangle view at ACTION_DOWN. touch_w/touch_h
	 * are its size then. _touch_x/_touch_y are the distances from the grab point to the right and
	 * bottom edges. tumbs is the width of the edge grab zone.
	 */
	public int tumbs, touch_x, touch_y, touch_w, touch_h = 0,
			_touch_x, _touch_y;
	/**
	 * x1,y1 is the rectangle's top-left and x2,y2 its bottom-right in placeholder pixels. margins
	 * insets those edges when the selected area is read back.
	 */
	public int margins, x1,y1,x2,y2;
	/**
	 * Output-image pixels per screen pixel for an image fitted to the screen; onOkClick multiplies
	 * by it and the crop limits compare against 200 with it.
	 */
	public float bitmapRealScale;
	public int screen_width, screen_height;

	/**
	 * Set by the rectangle's ACTION_DOWN and cleared on ACTION_UP; while false, touches on the
	 * image do not move the rectangle.
	 */
	public boolean allow = false;
	public RelativeLayout.LayoutParams lp;

	public Uri uri;
	/**
	 * resize_option selects a size from UploadHelper.getResizeSize, and 0 means no resize; rotate
	 * is in degrees and is passed back unchanged in the crop result.
	 */
	public int resize_option = 0, rotate=0;
	public boolean crop = false, cover = false;

	@Override
	public void onCreate(Bundle arg0) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			no_wallpaper = true;	
		super.onCreate(arg0);
		try {			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			no_translucent_status=true;
			setContentView( R.layout.single_photo );						
			setButtonsBg();

			ViewGroup contentView = (ViewGroup) findViewById(R.id.rl_root_single_photo);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View photoView = inflater.inflate(R.layout.photo_view, null);
	        fl_tags_placeholder = (RelativeLayout)findViewById(R.id.fl_tags_placeholder);
	        tv_info = (TextView)findViewById(R.id.tv_info);
	        tv_info2 = (TextView)findViewById(R.id.tv_info2);
	        tv_info3 = (TextView)findViewById(R.id.tv_info3);
	        Button btn_ok = (Button)findViewById(R.id.btn_ok);	 	        
	        // Index 0 puts the photo view first among the root's children, so it is drawn beneath
	        // the rectangle placeholder and the buttons.
	        contentView.addView(photoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        photoView.setClickable(true);	
	        
			img_photo_view = (ImageView) photoView.findViewById(R.id.img_photo_view);
					
			boolean put_tag = this.getIntent().getBooleanExtra("com.zaltatro.app.put_tag", false);			
			boolean confirm_tag = this.getIntent().getBooleanExtra("com.zaltatro.app.confirm_tag", false);			
			photo = (Photo) getIntent().getSerializableExtra("com.zaltatro.app.photo");
			
			uri = (Uri)getIntent().getParcelableExtra("uri");
			// With no extra, resize option 2 is assumed for the size computation in
			// checkRealSizes.
			resize_option = this.getIntent().getIntExtra("resize_option", 2);
			rotate = this.getIntent().getIntExtra("rotate", 0);
			crop = this.getIntent().getBooleanExtra("crop", false);
			cover = this.getIntent().getBooleanExtra("cover", false);
			if(photo!=null) {				
				KApplication.getImageLoader().DisplayImage( photo.src_big, img_photo_view, 
						false, 800, 800, R.drawable.d_empty, false, true, false);
			}			
			Display display = getWindowManager().getDefaultDisplay();
			screen_width = display.getWidth();
			screen_height = display.getHeight();			
			
			tumbs = Helper.getDIP(40.0);
			margins = Helper.getDIP(10.0);
			// Reading the bounds first sets bitmapRealScale, which preparePutTag needs for the
			// crop minimum further down; a null bitmap closes the viewer before any rectangle is
			// built.
			if(uri!=null) {
				getRealBitmapSize(uri);
								
				Bitmap bitmap = PhotoUploadOptionsActivity.getResampledImage(uri, this, rotate, 600);
				if(bitmap==null) {
					finish();
					return;
				}
				img_photo_view.setImageBitmap(bitmap);
			}
			
			// Both modes share the rectangle and the OK button. The button returns the crop area
			// when crop is set; otherwise it first asks which user to tag.
			if(put_tag || crop) {
				preparePutTag();

				findViewById(R.id.fl_button_bg).setVisibility(View.VISIBLE);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						if(crop)
							onOkClick();	
						else
							onSelectUser();
					}
				});
			}			
			img_photo_view.setOnTouchListener( touch_listener );
		
			// Tags are matched against the session's own id, so account_id must be set before
			// getPhotoTags runs its callback.
			if(confirm_tag) {
				account_id = Long.parseLong(KApplication.session.getMid());
				getPhotoTags();
				setupMenuButton();
			}

			Helper.fixNavBarColor(this, false);

		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
			if(e instanceof OutOfMemoryError)
				KApplication.getImageLoader().clearMemoryCache();
		}		
	}
		
	public final View.OnTouchListener touch_listener = new View.OnTouchListener() {
		@Override 
		public boolean onTouch(View v, MotionEvent event)
		{			
			if (allow) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// The side is chosen from the grab point recorded at ACTION_DOWN, not from the
				// current finger position, so one gesture keeps working on the same edge.
				int side = getSide();
				switch (event.getAction()) {
				// There is no break here: the release position is applied like a final move after
				// allow has been cleared.
				case MotionEvent.ACTION_UP:
					allow = false;
				case MotionEvent.ACTION_MOVE:
					if (side > 0)
						moveSide(x, y, side);
					else
						moveTagRec(x, y);						
				}
				tv_info.setText("action:" + event.getAction() + " x:" + x + " y:" + y);
			}			  
			// Always consumes the event so the gesture stays with this listener.
			return true;
		}
	};
	
	public final View.OnTouchListener rec_touch_listener = new View.OnTouchListener() {
		
		@Override public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_x = x;
				touch_y = y;
				touch_w = x2-x1;
				touch_h = y2-y1;
				// Example: a 240-wide rectangle grabbed at x=230 gives _touch_x=10, so the right
				// edge later lands 10 px to the right of the finger.
				_touch_x = touch_w-touch_x;
				_touch_y = touch_h-touch_y;
				allow = true;
				break;
			case MotionEvent.ACTION_UP:
				allow = false;
			}
			tv_info3.setText("action:" + event.getAction() + " x:" + x + " y:" + y
					+ " _x:" + _touch_x + " _y:" + _touch_y);
			// Returning false leaves the down event unconsumed, so the rest of the gesture is not
			// delivered here; the moves are handled by touch_listener once allow is true.
			return false;
		}
	};
	
	/**
	 * The handler and runnable are created once and reused. The runnable removes its own pending
	 * copies before showing tags, so repeated retries from showPhotoTags leave at most one post
	 * queued.
	 */
	private void postRunShowPhotoTags() {
		if(handlerTimer==null)
			handlerTimer = new Handler();
		
		if(runnableTimer==null)
			runnableTimer = new Runnable() {
				@Override public void run() {
					if(handlerTimer!=null)
						handlerTimer.removeCallbacks(runnableTimer);
					showPhotoTags();
				}
			};
		handlerTimer.postDelayed(runnableTimer, 350);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending retries are dropped so showPhotoTags does not run after the activity is gone.
		if(handlerTimer!=null && runnableTimer!=null)
			handlerTimer.removeCallbacks(runnableTimer);
		runnableTimer = null;
		handlerTimer = null;
	}
	
	private void showPhotoDetailsActivity() {							
		// A photo with a nonzero pid is first stored in the local database under the session's id;
		// the owner is passed both as a long and as the original string.
		if(photo.pid!=0) {
			long mid = Long.parseLong(KApplication.session.getMid());
			KApplication.db.createOrUpdatePhoto(photo, mid);
		}
		Intent intent = new Intent();
		intent.setClass(this, PhotoDetailsActivity.class);
		intent.putExtra("com.zaltatro.app.photo_owner_id", Long.parseLong(photo.owner_id));
		intent.putExtra("com.zaltatro.app.photo_id", photo.pid);
		intent.putExtra("com.zaltatro.app.album_id", photo.aid);
		intent.putExtra("com.zaltatro.app.owner_id", photo.owner_id);
		
		startActivity(intent);
	}
		
	/**
	 * Decodes only the image header to read its size without allocating pixels, then turns that
	 * size into bitmapRealScale; errors are reported and leave the scale unchanged.
	 */
	public final void 	getRealBitmapSize(Uri getUri) { 

		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(getUri);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);

			Helper.closeStream(inputStream);

			checkRealSizes(options.outWidth, options.outHeight);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}  finally {
            Helper.closeStream(inputStream);
        }
	} 

	/**
	 * The dimensions are swapped only for quarter-turn rotations and only when a resize is chosen.
	 * Each side is then capped at the resize size with the aspect ratio kept. Example: 4000x3000
	 * with a size of 1280 becomes 1280x960. On a 720x1280 screen, the scale is max(1280/720,
	 * 960/1280) ≈ 1.78.
	 */
	public final void checkRealSizes(int w, int h) {
		int w1 = w, h1 = h;
		if(resize_option!=0 && rotate%180==90) {
			w1 = h;
			h1 = w;
		}
		if(resize_option>0) {
			int resize = UploadHelper.getResizeSize(resize_option);			
			if(w1>resize) {
				h1 = (int)(h1/((float)w1/resize));
				w1 = (int)(w1/((float)w1/resize));
			}
			if(h1>resize) {
				w1 = (int)(w1/((float)h1/resize));
				h1 = (int)(h1/((float)h1/resize));
			}	
		}
		bitmapRealScale = Math.max(w1/(float)screen_width, h1/(float)screen_height);
    }
	
	/**
	 * Places the initial rectangle as a square centred on the screen. For tagging it spans the
	 * middle third of the shorter side; for crop it spans the middle three fifths. Example,
	 * portrait 720x1280 with crop: w=144 and dif=280, giving (144,424)-(576,856), a 432 square
	 * centred at (360,640).
	 */
	public final void preparePutTag() {		
		int div = 3;
		int x = 2;
		if(crop) {
			div = 5;
			x = 4;
		}
		double w, h, dif;
		w = this.screen_width/div;
		h = this.screen_height/div;
		dif = this.screen_height>this.screen_width ? 
			  ((this.screen_height-this.screen_width)/2) : 
			  ((this.screen_width-this.screen_height)/2);
		
		fl_tags_placeholder.setVisibility(View.VISIBLE);
		tp = new ImageView( this );
		tp.setBackgroundResource(R.drawable.tag_rec);
		tp.setOnTouchListener( rec_touch_listener );
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);								
		if(h>w) {
			x1 = (int)w;
			y1 = (int)dif+x1;
			
			x2 = (int)(x*w);
			y2 = (int)dif+x2;
		} else {
			y1 = (int)h;
			x1 = (int)dif+y1;
			
			y2 = (int)(x*h);			
			x2 = (int)dif+y2;
		}
		
		// Grows the crop square so its inner area, without the margins, covers at least 200 output
		// pixels.
		if(crop && (x2-x1-2*margins)*bitmapRealScale<200) {						
			x2 = x1+2*margins+(int)Math.ceil(200/bitmapRealScale);
			y2 = y1+2*margins+(int)Math.ceil(200/bitmapRealScale);
		}
		
		// Cover mode instead uses nearly the full width, 10 px in from each side, with a height
		// 2.5 times smaller, centred vertically.
		if(this.cover) {
			int size = (int)((this.screen_width-20)/2.5);
			x1 = 10;
			x2 = this.screen_width-10;
			y1 = (this.screen_height-size)/2;
			y2 = y1+size;
		}

		lp.leftMargin = x1;
		lp.topMargin = y1;
		// Right and bottom margins are measured from the screen edges, so the rectangle's size is
		// fixed by the margins alone under MATCH_PARENT.
		lp.rightMargin = this.screen_width - x2;
		lp.bottomMargin = this.screen_height - y2;

		fl_tags_placeholder.addView(tp, lp);
		
		tv_info2.setText("("+x1+","+y1+") "+"("+x2+","+y1+") "+"("+x1+","+y2+") "+"("+x2+","+y2+")");
	}
	
	/**
	 * Checks the sides in order left, top, right, bottom, so a corner grab counts as left or top.
	 * 0 means the grab was inside the rectangle, which moves it whole.
	 */
	public final int getSide() {
		if(touch_x>0 && touch_x<tumbs) return 1; //left
		else if(touch_y>0 && touch_y<tumbs) return 2; //top
		else if(touch_x>0 && touch_x>touch_w-tumbs) return 3; //right
		else if(touch_y>0 && touch_y>touch_h-tumbs) return 4; //bottom		
		return 0;
	}
	
	public final void moveSide(int x, int y, int side) {		
		// For left and top, dx/dy is the new edge position: the finger minus the grab offset. For
		// right and bottom, it is the finger plus the distance to that edge, as recorded in
		// _touch_x/_touch_y.
		int dx = x-touch_x;
		int dy = y-touch_y;		
		if(side==3 || side==4) {
			dx = _touch_x+x;
			dy = _touch_y+y;
		}
		int dx1=0, dx2=0, dy1=0, dy2=0;
		
		// dx1/dy1 are how far the left/top edge moves outward and dx2/dy2 how far the right/bottom
		// edge moves inward. Crop copies the change to the other axis to keep a square; cover
		// scales it by 2.5 to keep the 2.5:1 shape.
		if(side==1) { //left
			
			dx1 = x1-dx;
			if(crop)
				dy1 = dx1;
			if(this.cover) {
				dy1 = (int)(dx1/2.5);
			}			
		}			
		if(side==2) { 
			dy1 = y1-dy;
			if(crop)
				dx1 = dy1;
			if(this.cover) {
				dx1 = (int)(dy1*2.5);
			}			
		}
		if(side==3) {
			dx2 = x2-dx;
			if(crop)
				dy2 = dx2;
			if(this.cover) {
				dy2 = (int)(dx2/2.5);
			}				
		}
		if(side==4) { 
			dy2 = y2-dy;
			if(crop)
				dx2 = dy2;
			if(this.cover) {
				dx2 = (int)(dy2*2.5);
			}				
		}	
		
		// Negative dx1 or positive dx2 means the crop shrinks. This is refused once the current
		// width, in output pixels, is under 200 plus margins.
		if(crop && (dx1<0 || dx2>0) && ((x2-x1)*bitmapRealScale<200+margins))
			return;
		// A side may only shrink while the current width and height are at least 1.5 times tumbs,
		// for example 60 when tumbs is 40. Growing is always allowed.
		if((x2-x1>=tumbs/2+tumbs || dx1>=0) && (x2-x1>=tumbs/2+tumbs || dx2<=0)) {
			if((y2-y1>=tumbs/2+tumbs || dy1>=0) && (y2-y1>=tumbs+tumbs/2 || dy2<=0)) {
				x1-=dx1;
				y1-=dy1;
				x2-=dx2;
				y2-=dy2;
			} else
				return;
		} else
			return;		
		lp.leftMargin=x1;
		lp.topMargin=y1;
		lp.rightMargin=this.screen_width - x2;
		lp.bottomMargin=this.screen_height - y2;
		tp.setLayoutParams(lp);
		tv_info2.setText("("+x1+","+y1+") "+"("+x2+","+y1+") "+"("+x1+","+y2+") "+"("+x2+","+y2+") "
				+"dx1="+dx1+" dx2="+dx2);
	}

	/**
	 * Moves the whole rectangle so the grab point stays under the finger. x1 ends up equal to
	 * x-touch_x and the width and height are kept. Example: grabbed at 30 with the finger at 200,
	 * x1 becomes 170.
	 */
	public final void moveTagRec(int x, int y) {		
		int dx = x-touch_x;
		int dy = y-touch_y;
		
		int dx1 = x1-dx;
		int dy1 = y1-dy;
		x1 = x1-dx1;
		y1 = y1-dy1;
		x2 = x2-dx1;
		y2 = y2-dy1;
		
		lp.leftMargin=x1;
		lp.topMargin=y1;
		lp.rightMargin=this.screen_width - x2;
		lp.bottomMargin=this.screen_height - y2;
		tp.setLayoutParams(lp);
		tv_info2.setText("("+x1+","+y1+") "+"("+x2+","+y1+") "+"("+x1+","+y2+") "+"("+x2+","+y2+")");
	}

	public final void openPhotoOwner() {
		try {
			// Positive owner ids open a user profile and negative ones a group, using the negated
			// id; an id of 0 does nothing.
			long id = Long.parseLong(this.photo.owner_id);
			if( id > 0 )
				Helper.ShowProfile( id, this );
			else if( id < 0 )
				Helper.showGroup(id*-1, this);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	//Tag Photo is below

	private void getPhotoTags() {
		// The tag request runs off the UI thread. The owner is sent as null when the photo has no
		// owner_id.
		new Thread() {
			@Override public void run() {

				Long owner_id = SinglePhotoViewer.this.photo.owner_id !=null ?
								Long.parseLong(SinglePhotoViewer.this.photo.owner_id) : null;
				KApplication.session.getPhotoTagsById(
						SinglePhotoViewer.this.photo.pid, owner_id, tag_callback, SinglePhotoViewer.this);

			}
		}.start();
	}
		
	public final Callback tag_callback = new Callback( this ) {
		@Override public void error( Throwable error ) {
			onFailed();
		}
		
		// A null result keeps any list already held. An empty or missing list shows the failure
		// toast; otherwise the own tag id is found and drawing is scheduled on the UI thread.
		@Override public void ready( Object result ) {
			if(result!=null)
				SinglePhotoViewer.this.photoTags = (ArrayList<PhotoTag>)result;
			if(SinglePhotoViewer.this.photoTags==null || SinglePhotoViewer.this.photoTags.isEmpty())
				onFailed();
			else {
				SinglePhotoViewer.this.getTagId();
				showPhotoTagsUI();
			}
		}
	};
	
	public final void onFailed() {
		if(isFinishing()) return;
		runOnUiThread (new Runnable() { @Override public void run() {		
			Toast.makeText( SinglePhotoViewer.this, R.string.toast_failed_to_get_phototag, Toast.LENGTH_LONG ).show();
		}});
	}
	
	private void showPhotoTagsUI() {
		if(isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override public void run() {			
				postRunShowPhotoTags();
			}
		});
	}
	
	public final void getTagId() {
		for(PhotoTag phototag : this.photoTags)
			if(phototag.uid==this.account_id) {
				this.account_tag_id=phototag.tag_id;
				break;
			}
	}
	
	public final View.OnClickListener confirmTagClickListener = new View.OnClickListener() {
		@Override public void onClick( View view ) {				
			confirmPhotoTag(SinglePhotoViewer.this.photo, true);
		}
	};
	public final View.OnClickListener removeTagClickListener = new View.OnClickListener() {
		@Override public void onClick( View view ) {				
			confirmPhotoTag(SinglePhotoViewer.this.photo, false);
		}
	};
	/**
	 * Confirms or removes the tag found by getTagId, on a new thread; both paths finish the
	 * activity through confirm_callback.
	 */
	public final void confirmPhotoTag(final Photo photo, final boolean confirm) {
		new Thread() {		
			@Override public void run() {
				if(confirm)
					KApplication.session.confirmPhotoTag(Long.parseLong(photo.owner_id),
					photo.pid, SinglePhotoViewer.this.account_tag_id, confirm_callback, SinglePhotoViewer.this);				
				else
					KApplication.session.removePhotoTag(Long.parseLong(photo.owner_id),
					photo.pid, SinglePhotoViewer.this.account_tag_id, confirm_callback, SinglePhotoViewer.this);
			}
		}.start();
	}
			
	public final Callback confirm_callback = new Callback( this ) {
		@Override public void error( Throwable error ) {
			super.error(error);
		}
		
		@Override public void ready( Object result ) {
			readyInUiThread();		
		}
	};
	public final void readyInUiThread() {
		if(isFinishing()) return;

		runOnUiThread( new Runnable() { @Override public void run() {	
			SinglePhotoViewer.this.setResult( Activity.RESULT_OK );
			SinglePhotoViewer.this.finish();
		}});
	}
	
	public final void showConfirmButtons() {
		findViewById(R.id.ll_confirm_buttons).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_confirm).setOnClickListener(this.confirmTagClickListener);
		findViewById(R.id.btn_delete).setOnClickListener(this.removeTagClickListener);
	}
	
	/**
	 * Retries every 350 ms until the image view holds a bitmap, then shows the confirm buttons.
	 * Tags are treated as percentages of the bitmap and placed with the image matrix. Example: an
	 * 800-wide bitmap at scale 0.9 gives 7.2 px per percent, so x=25 lands at 180 plus the x
	 * offset.
	 */
	public final void showPhotoTags() {
		
		if(!(img_photo_view.getDrawable() instanceof BitmapDrawable)) {
			postRunShowPhotoTags();
			return;
		}
		showConfirmButtons();
		
		Bitmap bitmap = ( (BitmapDrawable)img_photo_view.getDrawable()).getBitmap();
		if(bitmap==null || img_photo_view.getImageMatrix()==null)
			return;
		
		float[] matrix = new float[9];
		img_photo_view.getImageMatrix().getValues(matrix);
		double scaleWidth = matrix[0]*bitmap.getWidth()/100;
		double scaleHeight = matrix[4]*bitmap.getHeight()/100;
		double dx = matrix[2];
		double dy = matrix[5];
				
		for(PhotoTag phototag: photoTags ) {
			double x = phototag.x*scaleWidth+dx;
			double y = phototag.y*scaleHeight+dy;
			double wdth = (phototag.x2-phototag.x)*scaleWidth;
			double hght = ((phototag.y2-phototag.y)*scaleHeight);
		
			// Tags starting off screen to the right or bottom, or more than 50 px off to the left
			// or top, are skipped.
			if( x > screen_width || x < -50 || y > screen_height || y < -50)
				continue;
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int)x;
			lp.topMargin = (int)y;
			
			View phototagItem = this.getLayoutInflater().inflate(R.layout.photo_tag_item, null);
			phototagItem.findViewById(R.id.tv_ph_tag_name).setVisibility(View.VISIBLE);
			((TextView)phototagItem.findViewById(R.id.tv_ph_tag_name)).setText(phototag.tagged_name);
			
			if(phototag.uid==account_id)
				((TextView)phototagItem.findViewById(R.id.tv_ph_tag_name)).setTypeface(null, Typeface.BOLD);
			
			// The uid is kept as a string in the view's tag so the shared click listener can open
			// that profile.
			phototagItem.findViewById(R.id.tv_ph_tag_name).setTag( String.valueOf( phototag.uid) );
			phototagItem.findViewById(R.id.tv_ph_tag_name).setOnClickListener( new View.OnClickListener() {
				@Override public void onClick( View view ) {
					String uid = (String)view.getTag();
					if( uid == null )
						return;
					Helper.ShowProfile( Long.parseLong( uid ), SinglePhotoViewer.this );
				}
			} );
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					(int)(wdth), (int)hght);
			phototagItem.findViewById(R.id.iv_ph_tag_border).setLayoutParams(llp);
			
			fl_tags_placeholder.addView(phototagItem, lp);
		}
	}

	//end of photo_tag section
	
	public final void whoLikes() {
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		
		intent.putExtra( "com.zaltatro.app.item_id", photo.pid);
		intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(photo.owner_id));
		intent.putExtra("com.zaltatro.app.item_type", "photo");
		
		startActivity(intent);
	}

	//menu

	@Override 
	public boolean fillMenuItems(Menu menu) {
		// No menu is shown without a photo; the ids below are the ones onOptionsItemSelected
		// handles.
		if(photo==null)
			return false;

		menu.add( 0, 8, 1001, R.string.who_likes);
		menu.add( 0, 1, 1003, R.string.label_menu_comments);

		menu.add( 0, 14, 10021, R.string.label_photo_owner);
		menu.add( 0, 27, 10022, R.string.title_photo_info);

		return true;
	}

	@Override public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
		case 8: // who likes
			whoLikes();
			return true;
		case 1: // comments
			Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), this);
			return true;

		case 14: // photo owner
			openPhotoOwner();
			return true;
		case 27: // photo info
			showPhotoDetailsActivity();
			return true;
		default:
			return super.onOptionsItemSelected( item );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// The menu is rebuilt from scratch each time it opens, so its items always match the
		// current photo.
		menu.clear();
		if(photo==null)
			return super.onPrepareOptionsMenu( menu );
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu( menu );
	}

	//put photo tag

	private static final int FRIENDS_REQUEST_CODE = 1;

	public final void onSelectUser() {
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class );
		intent.putExtra( "com.zaltatro.app.put_to_photo", true );
		intent.putExtra( "com.zaltatro.app.enable_me", true );
		startActivityForResult(intent, FRIENDS_REQUEST_CODE);
	}

	/**
	 * Converts the inner rectangle, inset by margins, back into the units showPhotoTags multiplies
	 * by: it subtracts the image offset and divides by screen pixels per unit. It then creates the
	 * tag on a new thread behind a cancelable progress dialog. Returns without tagging if either
	 * scale from the view is zero.
	 */
	public final void onAccept(final long uid) {
		final PhotoTag ptag = new PhotoTag();
		ptag.uid = uid;
		ptag.pid = photo.pid;
		ptag.owner_id = Long.parseLong(photo.owner_id);		
		Object[] values = ((ImageViewTouchBase)img_photo_view).getValues();

		double[] scales = (double[])values[0];
		if(scales[0]==0 || scales[1]==0)
			return;
		double[] percents = (double[])values[1];
		float[] _values = (float[])values[2]; //showed image info (offsets &wdth/hght)
		double factorX = _values[0]*percents[0]/100;
		double factorY = _values[4]*percents[1]/100;
		double dx = _values[2]; //offset
		double dy = _values[5]; //offset
		ptag.x = ( (x1+margins)-dx )/factorX;
		ptag.y = ( (y1+margins)-dy )/factorY;
		ptag.x2 = ( (x2-margins)-dx )/factorX;
		ptag.y2 = ( (y2-margins)-dy )/factorY;

		User user = KApplication.db.fetchUser(uid);
		final ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate( true );
		mProgressDialog.setMessage(getText(R.string.please_wait));
		mProgressDialog.setCancelable( true );
		mProgressDialog.show();

		// The name is read before the request so the success toast can name the tagged user.
		final String user_name = user.first_name +" "+ user.last_name;
		final Callback put_tag_callback = new Callback( this ) {
			@Override public void error( Throwable error ) {
				SinglePhotoViewer.this.runOnUiThread (new Runnable() { @Override public void run() {		
					String msg = (String)KApplication.current.getApplicationContext().getText(R.string.toast_photo_tag_failed);
					Toast.makeText( KApplication.current.getApplicationContext(), msg, Toast.LENGTH_SHORT ).show();
					if(!isFinishing())
						mProgressDialog.dismiss();
				}});
			}

			@Override public void ready( Object result ) {
				SinglePhotoViewer.this.runOnUiThread (new Runnable() { @Override public void run() {
					String msg = user_name +" "+ KApplication.current.getApplicationContext().getText(R.string.toast_photo_tag_created);
					Toast.makeText( KApplication.current.getApplicationContext(), msg, Toast.LENGTH_SHORT ).show();
					if(!isFinishing()) {
						mProgressDialog.dismiss();
						SinglePhotoViewer.this.setResult( Activity.RESULT_OK );
						SinglePhotoViewer.this.finish();
					}
				}});
			}
		};
		new Thread() {
			@Override public void run() {
				KApplication.session.putPhotoTag(ptag, put_tag_callback, SinglePhotoViewer.this);
			}
		}.start();
	}

	@Override public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case FRIENDS_REQUEST_CODE:
			if(resultCode == Activity.RESULT_OK){
				// Only a positive member id starts tagging; cancelling or returning no id leaves
				// the rectangle in place.
				long x = data.getLongExtra("com.zaltatro.app.member_id", 0);
				if(x>0)
					onAccept(x);
			}
			break;		
		}
	}

	/**
	 * Returns the crop area in output-image pixels: each inset edge minus the image's screen
	 * offset, times bitmapRealScale. Example: x1=144, margins=20, offset 0 and scale 1.78 give
	 * x=291. Only the offset is read from the view's values; the size comes from bitmapRealScale.
	 */
	public final void onOkClick() {
		Object[] values = ((ImageViewTouchBase)img_photo_view).getValues();

		double[] scales = (double[])values[0];
		if(scales[0]==0 || scales[1]==0)
			return;

		float[] matrix = (float[])values[2]; //showed image info (offsets &wdth/hght)
		double dx = matrix[2]; //offset
		double dy = matrix[5]; //offset
		int x = (int)(((x1+margins)-dx)*bitmapRealScale);
		int y = (int)(((y1+margins)-dy)*bitmapRealScale);
		int x3 = (int)(((x2-margins)-dx)*bitmapRealScale);
		int y3 = (int)(((y2-margins)-dy)*bitmapRealScale);
		int wdth = x3-x;
		int hght = y3-y;
		// The area is sent both as an "x,y,w" string and as separate x, y, w and h extras,
		// together with the uri, resize option and rotation it was computed for.
		String x_y_w = x+","+y+","+wdth;
		Intent data = new Intent();
		data.putExtra("uri", this.uri);
		data.putExtra("resize_option", resize_option);
		data.putExtra("rotate", rotate);
		data.putExtra("x_y_w", x_y_w);
		data.putExtra("x", x);
		data.putExtra("y", y);
		data.putExtra("w", wdth);
		data.putExtra("h", hght);
		setResult( Activity.RESULT_OK, data);
		finish();
	}
}
