/*
 * A list view that adds an optional alphabet index scroller drawn over the rows and pinch-to-zoom
 * that scales rows through the adapter. Each touch goes to the scroller first. If the scroller
 * does not take it, a lazily built ScaleGestureDetector sees it, and while no pinch is under way a
 * GestureDetector shows the scroller on fling before the list's own handling runs. The zoom level
 * is stored in default shared preferences under "zoom_factor", and setAdapter resets it to 1 when
 * the system font scale changes.
 */
package com.lge.smartcall.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

public class IndexableListView extends PullToRefreshListView {

	private AlphabetScroller mAlphabetScroller = null;
	private GestureDetector mGestureDetector = null;
	private ScaleGestureDetector mScaleDetector = null;
	/**
	 * Set in onScaleBegin and cleared in onScaleEnd; while true, onTouchEvent skips the list's
	 * scrolling and onInterceptTouchEvent takes events away from children.
	 */
	private boolean scaling = false;
	
	
	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A scroller is created only when none exists, so repeated enable calls do not stack
	 * scrollers. Disabling drops the reference, after which draw, touch and size changes no longer
	 * reach a scroller.
	 */
	public void setAlphabetScrollEnabled(boolean enabled) {
		
		if (enabled) {
			if (mAlphabetScroller == null) {
				mAlphabetScroller = new AlphabetScroller(getContext(), this);
				mAlphabetScroller.setScrollEnable(enabled);
				mAlphabetScroller.show();
			}
		} else {
			if (mAlphabetScroller != null) {
				mAlphabetScroller.setScrollEnable(enabled);
				mAlphabetScroller.hide();
				mAlphabetScroller = null;
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The scroller is painted after the list so it appears on top of the rows.
		super.draw(canvas);
		if (mAlphabetScroller != null) {
			mAlphabetScroller.draw(canvas);
		}
	}
	
	 
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAlphabetScroller == null || !mAlphabetScroller.onTouchEvent(ev)) {
			if (mScaleDetector == null) {
				// Built on the first touch that reaches this point and reused for every later
				// event.
				mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					private float mScaleFactor = 1.f;
					
					private Zoomable getZoomableAdapter() {
						ListAdapter listAdapter = getAdapter();
						Zoomable zoomable;
						// Only an exact HeaderViewListAdapter is unwrapped; any other adapter must
						// itself implement Zoomable or the cast throws.
						if (listAdapter.getClass().equals(HeaderViewListAdapter.class)) {
							HeaderViewListAdapter headerViewListAdapter =
									(HeaderViewListAdapter) getAdapter();
							zoomable = (Zoomable) headerViewListAdapter.getWrappedAdapter();
						} else {
							zoomable = (Zoomable) listAdapter;
						}
						return zoomable;
					}
					
					@Override
	                public boolean onScale(ScaleGestureDetector detector) {
	                    Zoomable zoomable = getZoomableAdapter();
	                    
	                    // Adapters with a special zoom get no live scaling; they act once, in
	                    // onScaleEnd.
	                    if (!zoomable.hasSpecialZoom() && zoomable.isZoomEnabled()) {
	                        // The raw change is damped to 40 percent: a detector factor of 1.5
	                        // takes 1.0 to 1.2. The result is then clamped to 0.78–1.6, so a step
	                        // from 1.5 that reaches 1.7 is held at 1.6.
	                        mScaleFactor += (detector.getScaleFactor() - 1) * 0.4f;
	                        // Don't let the object get too small or too large.
	                        mScaleFactor = Math.max(0.78f, Math.min(mScaleFactor, 1.6f));
	                        zoomable.setScaleFactor(mScaleFactor);
	                        invalidateViews();
	                    }
	                    
	                    // cancel long-press when scaling
	                    executeCancelLongPress();
	                    return true;
	                }
					
	                @Override
	                public void onScaleEnd(ScaleGestureDetector detector) {
	                    // Clicks are restored here, so the disableClicks call made at begin is
	                    // always paired with this one.
	                    scaling = false;
	                    
	                    Zoomable zoomable = getZoomableAdapter();
	                    
	                    zoomable.enableClicks();
	                    zoomable.exitZoomMode();
	                    
	                    if (zoomable.hasSpecialZoom()) {
	                        zoomable.performSpecialZoom(detector, getWidth(), getHeight());
	                    }
	                    
	                    if (zoomable.isZoomEnabled()) {
	                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	                        // Persisting the factor lets the next gesture and the next setAdapter
	                        // start from this level.
	                        sharedPreferences.edit().putFloat("zoom_factor", mScaleFactor).commit();
	                    }
	                    
	                    // cancel long press
	                    executeCancelLongPress();
	                    invalidateViews();
	                }
	                
	                @Override
	                public boolean onScaleBegin(ScaleGestureDetector detector) {
	                    scaling = true;
	                    
	                    Zoomable zoomable = getZoomableAdapter();
	                    zoomable.disableClicks();
	                    zoomable.enterZoomMode();
	                    
	                    // Each gesture resumes from the stored level rather than the listener's
	                    // in-memory value.
	                    mScaleFactor = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("zoom_factor", 1.0f);
	                    executeCancelLongPress();
	                    invalidateViews();
	                    return true;
	                }
	                
	            });
			}
			
			mScaleDetector.onTouchEvent(ev);
			
			// During a pinch, returning true without calling super keeps the list from scrolling
			// under the fingers.
			if (!scaling) {
				if (mGestureDetector == null) {
					mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
							// show the alphabet scroller when flinging
							if (mAlphabetScroller != null) {
								mAlphabetScroller.show();
							}
							
							return super.onFling(e1, e2, velocityX, velocityY);
						}
					});
				}
				
				mGestureDetector.onTouchEvent(ev);
				return super.onTouchEvent(ev);
			} else {
				return true;
			}
		} else {
			// AlphabetScroller consumes the touch event
			return true;
		}
	}
	 
	 /*
     * Sends a cancel event to drop any pending long press
     */
	public void executeCancelLongPress() {
         // The synthetic cancel goes straight to super, so it clears list state without
         // re-entering the scroller or the detectors in this class's onTouchEvent.
         MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
         super.onTouchEvent(cancelEvent);
         cancelEvent.recycle();
	}
	
    @Override
    public void setAdapter(ListAdapter adapter) {
    	super.setAdapter(adapter);

		if (mAlphabetScroller != null) {
			mAlphabetScroller.setAdapter(adapter);
		}
		
		if (adapter != null) {
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	        float systemFontScale = getResources().getConfiguration().fontScale;
	        float originalSystemFontScale = sharedPreferences.getFloat("system_font_size", 1f);
	        float scaleFactor;
	        // For example, if the stored scale is 1.0 and the system now reports 1.15, then 1.15
	        // is saved and zoom falls back to 1.0. On first run the missing key reads as 1, so no
	        // reset happens at normal font size.
	        if (systemFontScale != originalSystemFontScale) {
	            sharedPreferences.edit().putFloat("system_font_size", systemFontScale).commit();
	            sharedPreferences.edit().putFloat("zoom_factor", 1.0f).commit();
	            scaleFactor = 1.0f;
	        } else {
	            scaleFactor = sharedPreferences.getFloat("zoom_factor", 1.0f);
	        }
	        // The passed adapter is cast directly, so it must implement Zoomable itself.
	        Zoomable zoomable = (Zoomable) adapter;
	        zoomable.setScaleFactor(scaleFactor);
		}
    }
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mAlphabetScroller != null) {
			mAlphabetScroller.onSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public boolean isScrollEnabled() {
		// Reports false when the scroller is disabled.
		return (mAlphabetScroller != null)?mAlphabetScroller.isScrollEnabled():false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Alphabet Scroller consumes the event
		if (mAlphabetScroller != null && mAlphabetScroller.contains(ev.getX(), ev.getY())) {
			// Taking the whole gesture here keeps list rows from reacting to touches on the index
			// strip.
			return true;
		}

		// intercept while a pinch zoom is in progress, and a drag from a child as the list does
		return super.onInterceptTouchEvent(ev) || scaling;
	}

	/**
	 * Has no effect while the scroller is disabled; the flag is not kept for a scroller created
	 * later.
	 */
	public void notifyAlphabetScrollerSizeChangeFromAd() {
		if (mAlphabetScroller != null) {
			mAlphabetScroller.setAdSizeChangedNotified(true);
		}
	}
	

}
