/*
 * Pages horizontally through adapter screens while keeping at most three children: the previous,
 * current and next screen. Child i is laid out at (mBaseScreen + i) * width, so screen n shows at
 * scrollX n * width. onInterceptTouchEvent sorts each drag into a horizontal scroll or a vertical
 * swipe. onTouchEvent then drags the content and, on release, picks a target page. scrollToScreen
 * starts a Scroller animation and records mNextScreen, and computeScroll commits that target when
 * the animation ends, shifting the child window and notifying the ViewChangeListener. While
 * is_zooming is set, both touch handlers defer to the superclass.
 */
package com.zaltatro.app;

import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

public class ContentLayout extends ViewGroup {

	public final Scroller mScroller;

	public boolean mFirstLayout = true;

	public int mCurrentScreen;
	/**
	 * Target of a running page animation, or INVALID_SCREEN when none is pending.
	 */
	public int mNextScreen = INVALID_SCREEN;
	public VelocityTracker mVelocityTracker;

	public float mLastMotionX;
	public float mLastMotionY;

	private static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_VERTICAL_SWIPE = 2;
	
	

	public int mTouchState = TOUCH_STATE_REST;

	public ViewChangeListener mListener = null;
	public Adapter mAdapter = null;
	/**
	 * Adapter position held by child 0. It is used to turn a screen number into a child index
	 * (screen - mBaseScreen).
	 */
	public int mBaseScreen;

	/**
	 * While true, neither touch handler intercepts or scrolls; events go to the superclass.
	 */
	public boolean is_zooming=false;
	
	public ContentLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(getContext());
	}
	
	/**
	 * Read on every call with a default of true; this decides whether a vertical drag can become a
	 * swipe.
	 */
	public static boolean photoSwipeEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("photo_swipe_close", true);
	}

	/**
	 * Moves the child window to whichWhich's neighbours, reusing the child that drops out as the
	 * adapter's convertView. Example, moving from screen 4 to 5: the children are [3,4,5], base
	 * becomes 4, child 0 (screen 3) is removed and reused to build screen 6, giving [4,5,6].
	 * Without an adapter, the children are the screens and only mBaseScreen is reset.
	 */
	private void setCurrentScreenInternal(int whichScreen) {	
		int prevScreen = mCurrentScreen;
		mCurrentScreen = whichScreen;
		
		if (mAdapter == null) {
			mBaseScreen = 0;
			return;
		}
		
		// Screen 0 has no previous page, so it sits in child 0.
		if (whichScreen == 0) {
			mBaseScreen = 0;
		} else {
			mBaseScreen = whichScreen - 1;	
		}
		

		// Setting the same screen again while children exist changes nothing.
		if (getChildCount() != 0 && Math.abs(mCurrentScreen - prevScreen) == 1){

			if (mCurrentScreen - prevScreen == 1) {
				View toRemove = null;

				// At an edge the window holds only two children, so nothing is dropped. For
				// example, going from 0 to 1 with [0,1] appends screen 2 built with no
				// convertView.
				if (getChildCount() > 2) {
					toRemove = getChildAt(0);
					removeViewAt(0);
				}

				if (mCurrentScreen < getScreenCount() - 1) {
					addView(mAdapter.getView(mCurrentScreen + 1, toRemove, this));
				}
				
			}else{
				View toRemove = null;
	
				// Going back, the child two ahead is dropped, and its view is reused for the new
				// previous page inserted at index 0.
				if (getChildCount() > 2) {
					toRemove = getChildAt(2);
					removeViewAt(2);
				}

				if (mCurrentScreen > 0) {
					addView(mAdapter.getView(mCurrentScreen - 1, toRemove, this), 0);
				}
			}
		} else if (getChildCount() == 0 || Math.abs(mCurrentScreen - prevScreen) > 1){

			View left = null;
			View middle = null;
			View right = null;
			// A first fill, or a jump of more than one screen, rebuilds the whole window from
			// scratch.
			if (getChildCount() > 0) {
				left = getChildAt(0);
			}
			if (getChildCount() > 1) {
				middle = getChildAt(1);
			}
			if (getChildCount() > 2) {
				right = getChildAt(2);
			}

			removeAllViews();
			
			
			// reuse the old children in order as convert views for the new screens
			if (mCurrentScreen > 0) {
				// Once the old left child has been used, the remaining old children shift down so
				// that each can be reused at most once.
				addView(mAdapter.getView(mCurrentScreen - 1, left, this));
				left = middle;
				middle = right;
			}
			
			addView(mAdapter.getView(mCurrentScreen, left, this));
			
			if (mCurrentScreen < getScreenCount() - 1) {
				addView(mAdapter.getView(mCurrentScreen + 1, middle, this));
			}
			
			
		}	
	}

	@Override
	public void addFocusables(ArrayList views, int direction) {
		
		// The current page always offers its focusables, plus the neighbour on the side focus is
		// moving toward.
		getChildAt(mCurrentScreen - mBaseScreen).addFocusables(views, direction);
		
		if (direction == View.FOCUS_LEFT) {
			if (mCurrentScreen -mBaseScreen > 0) {
				getChildAt(mCurrentScreen - mBaseScreen - 1).addFocusables(views, direction);
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (mCurrentScreen - mBaseScreen < getChildCount() - 1) {
				getChildAt(mCurrentScreen - mBaseScreen + 1).addFocusables(views, direction);
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the animation runs, the scroll position follows the Scroller. Once it has
		// finished, the pending target is cleared before it is committed, so the commit and the
		// listener call happen once per animation. The target is clamped again in case the screen
		// count changed in the meantime.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			int nextScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			int tmp = Math.max(0, Math.min(nextScreen, getScreenCount() - 1));
			setCurrentScreenInternal(tmp);
			if (mListener != null) {
				mListener.onFinishedScroll(getCurrentScreenView());
			}
		}
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// When D-pad focus cannot move further inside the current page, the move turns into a page
		// change toward a neighbour if one exists.
		if (direction == View.FOCUS_LEFT) {
			if (getCurrentScreen() > 0) {
				scrollToScreen(getCurrentScreen() - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (getCurrentScreen() < getScreenCount() - 1) {
				scrollToScreen(getCurrentScreen() + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}
	
	public View getCurrentScreenView() {
		return getChildAt(mCurrentScreen - mBaseScreen);
	}

	public int getScreenCount() {
		// With no adapter, each child counts as one screen.
		return mAdapter != null ? mAdapter.getCount() : getChildCount();
	}
	
	/**
	 * Set when a second pointer shows up during an ambiguous move. It blocks vertical swipes until
	 * the next up or cancel.
	 */
	public boolean multitouch=false;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionX = x;
			mLastMotionY = y;
		}

		if (is_zooming) {
			return super.onInterceptTouchEvent(ev);
		}
		// Once a gesture has been classified, every later move is taken from the children.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_MOVE: {			
			// Distances are measured from the ACTION_DOWN point, since the last motion positions
			// change only on down here. With a touch slop of 16, a drag of dx 20 and dy 5 becomes
			// a horizontal scroll. A drag of dx 10 and dy 30 with one pointer becomes a vertical
			// swipe if the preference allows it.
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);

			final int touchSlop = ViewConfiguration.get(getContext())
					.getScaledTouchSlop();

			final boolean xMoved = xDiff > touchSlop;
			final boolean yMoved = yDiff > touchSlop;
			
			if (xMoved || yMoved) {
				// A horizontal scroll starts only when y stays within the slop, so a diagonal drag
				// past the slop on both axes never pages sideways.
				if (xMoved && !yMoved) {
					mTouchState = TOUCH_STATE_SCROLLING;
				} else if(yDiff > xDiff && yMoved && MotionEventCompat.getPointerCount(ev) == 1 && !multitouch && photoSwipeEnabled()) {
					mTouchState = TOUCH_STATE_VERTICAL_SWIPE;
				} else if(MotionEventCompat.getPointerCount(ev) > 1) {
					multitouch = true;
				}
				
				// Long press on the current page is cancelled at most once per gesture, at the
				// first movement past the slop.
				if (mAllowLongPress) {
					mAllowLongPress = false;
					final View currentScreen = getChildAt(mCurrentScreen - mBaseScreen);
					currentScreen.cancelLongPress();
				}
			}
			break;
		}

		case MotionEvent.ACTION_DOWN:
			mAllowLongPress = true;
			
			// A touch during a running animation is captured right away as scrolling, so the user
			// can catch a page mid-flight.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {		
			mTouchState = TOUCH_STATE_REST;
			multitouch = false;
		}
			break;
		}

		// Returning true sends the children a cancel and routes the rest of the gesture to
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed side by side starting from the base screen's offset. For example,
		// with width 1080 and base 4, the children start at 4320, 5400 and 6480, and screen 5 is
		// visible at scrollX 5400.
		int childLeft = mBaseScreen * getWidth();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, getPaddingTop(), childLeft + childWidth,
						getPaddingTop() + child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// Only the first layout jumps to the current screen. After that, scrolling is driven by
		// touch and the Scroller.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * getWidth(), 0);
			mFirstLayout = false;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Page positions are multiples of getWidth(), so both dimensions must be fixed.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ContentLayout can only be used in EXACTLY mode.");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ContentLayout can only be used in EXACTLY mode.");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Children added without layout params fill the parent.
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				child.setLayoutParams(lp);
			}

			// Height respects vertical padding and the child's own height. Width gets the parent's
			// spec unchanged, so every page is exactly one view width.
			final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);

			child.measure(widthMeasureSpec, childHeightMeasureSpec);
		}
	}

	@Override
	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
	    if (getChildCount() > 0) {
    		// During an animation, focus goes to the target page; otherwise it goes to the current
    		// page. The method reports false either way.
    		final int whichScreen = mNextScreen == INVALID_SCREEN ? mCurrentScreen - mBaseScreen : mNextScreen - mBaseScreen;
    		final View child = getChildAt(whichScreen);
    		child.requestFocus(direction, previouslyFocusedRect);
	    }
		return false;
	}

	public boolean mAllowLongPress;

	public View.OnLongClickListener mLongClickListener;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionX = x;
			mLastMotionY = y;
		}

		if (is_zooming) {
			return super.onTouchEvent(ev);
		}
		
		// The tracker is obtained lazily and released only after a scrolling ACTION_UP.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		mVelocityTracker.addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
			  	// dX is positive when the finger moves left, which scrolls content toward later
			  	// screens. Each step is clamped to the content bounds. For example, at scrollX 100
			  	// with dX -150, the view scrolls by only -100.
			  	final int dX = (int) (mLastMotionX - x);
			  	mLastMotionX = x;

				final int x_scroll = getScrollX();
				if (dX < 0) {
					if (x_scroll > 0) {
						scrollBy(Math.max(-x_scroll, dX), 0);
					}
				} else if (dX > 0) {
					// This is the distance left before the last child's right edge reaches the
					// view's right edge.
					final int maxWidth = getChildAt(getChildCount() - 1).getRight() - x_scroll - getWidth();
					if (maxWidth > 0) {
						scrollBy(Math.min(maxWidth, dX), 0);
					}
				}
				if (mListener != null) {
					mListener.onScroll();
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Velocity is in pixels per second, and a positive value means the finger moved
				// right. A fling faster than 500 in either direction moves exactly one page.
				// Otherwise the nearest page wins: with width 1000 and scrollX 5600, (5600 + 500)
				// / 1000 gives screen 5... 6.
				velocityTracker.computeCurrentVelocity(1000);
				final int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > 500 && mCurrentScreen> 0) {
					scrollToScreen(mCurrentScreen - 1);
				} else if (velocityX < -500 && mCurrentScreen < getScreenCount() - 1) {
					scrollToScreen(mCurrentScreen + 1);
				} else {
					final int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
					scrollToScreen(whichScreen);
				}
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			} else if(mTouchState == TOUCH_STATE_VERTICAL_SWIPE) {
				// dY is measured from the ACTION_DOWN point. A swipe of more than 100 dip either
				// up or down notifies the listener.
				final int dY = (int) (mLastMotionY - y);
				if(Math.abs(dY) > Helper.getDIP(100) && mListener != null) {
					mListener.onVerticalSwipe();
				}
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag snaps to the nearest page with no fling handling.
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				scrollToScreen((getScrollX() + (getWidth() / 2)) / getWidth());
			}
			mTouchState = TOUCH_STATE_REST;
		}

		return true;
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
			boolean immediate) {
		// Child index plus the base gives the screen number. The method reports true for a child
		// that is not the settled current page, or while the animation is still running.
		int screen = indexOfChild(child) + mBaseScreen;
		if (screen != mCurrentScreen || !mScroller.isFinished()) {
			return true;
		}
		return false;
	}

	public void scrollToScreen(int whichScreen) {
		// The target is clamped to the valid range: with 5 screens, 7 becomes 4 and -1 becomes 0.
		// mNextScreen is set even when the screen does not change, so computeScroll still notifies
		// when the animation ends.
		whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));

		boolean changingScreens = whichScreen != mCurrentScreen;

		mNextScreen = whichScreen;

		final View focusedChild = getFocusedChild();

		if (focusedChild != null
				&& changingScreens
				&& focusedChild == getChildAt(mCurrentScreen - mBaseScreen)) {
			focusedChild.clearFocus();
		}

		final int newX = whichScreen * getWidth();
		
		final int startX = getScrollX();
		// The animation always lasts 360 ms, however far it has to travel.
		mScroller.startScroll(startX, 0, newX - startX, 0, 360);
		
		invalidate();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// No children exist after this. The next setCurrentScreen sees zero children and builds
		// the window from scratch.
		removeAllViews();
	}

	public void setCurrentScreen(int whichScreen) {
		// The screen is clamped, the window is rebuilt and the view jumps there without animation.
		// The listener is notified right away rather than through computeScroll.
		setCurrentScreenInternal(Math.max(0,
				Math.min(whichScreen, getScreenCount() - 1)));
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mListener != null) {
			mListener.onFinishedScroll(this.getCurrentScreenView());
		}
		invalidate();
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
		updateOnLongClickListener();
	}

	public void setViewChangeListener(ViewChangeListener listener) {
		mListener = listener;
	}

	public interface ViewChangeListener {
		public abstract void onFinishedScroll(View newScreen);
		public abstract void onScroll();
		public abstract void onVerticalSwipe();
	}

	public final void updateOnLongClickListener() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setOnLongClickListener(mLongClickListener);
		}
	}
}
