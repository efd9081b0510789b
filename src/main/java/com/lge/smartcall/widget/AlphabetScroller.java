/*
 * Draws an alphabet index strip along the right edge of a contacts ListView and turns touches on
 * it into list jumps. The constructor inflates a letter popup and a thumb image into the list's
 * grandparent RelativeLayout, builds the strip rectangle and loads sections through setAdapter.
 * The host view is expected to forward draw, onTouchEvent and onSizeChanged to it. show() starts a
 * handler-driven fade-in that raises mAlphaRate until the state becomes shown, and draw paints the
 * letters with that opacity. A touch on the strip maps its y to a section index, posts a delayed
 * jump on the list and places the popup text and thumb; lifting the finger hides both.
 */
package com.lge.smartcall.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.adapters.ContactsAdapter;

/**
 * Draw/control the scroller
 *
 */

public class AlphabetScroller {
	/**
	 * Static, so all instances share these strings and each setAdapter call overwrites them; on
	 * low-density displays quickScrollAlphabet holds the landscape alphabet and
	 * quickScrollAlphabetLandscape is empty.
	 */
	public static String quickScrollAlphabet;
	public static String quickScrollAlphabetLandscape;

    private float mIndexbarWidth;
    private float mIndexbarMarginTopBottom;
    private float mIndexbarMargin;

    // following variables are for scroller
    final int mIndexColor;
    final float mIndexTextSize;
    /**
     * Opacity of the drawn letters from 0 to 1, raised by mHandler while showing and multiplied by
     * 255 in draw.
     */
    private float mAlphaRate;

    // Scroller states
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;

    /**
     * Changed only through setState; a down touch is accepted only while this is not STATE_HIDDEN.
     */
    private int mState = STATE_HIDDEN;

    private Animation mFadeOutAnimation;

    /**
     * Index into mSections under the finger, or -1 when no drag is in progress.
     */
    private int mCurrentSection = -1;
    private boolean mIsIndexing = false;
    private ListView mListView = null;
    private ContactsAdapter mIndexer = null;
    /**
     * Sections used for hit-testing and popup text come from the adapter, while mSectionsToDraw
     * holds the drawn letters taken from the alphabet resource strings, so the two arrays are
     * sized independently.
     */
    private String[] mSections = null;
    private String[] mSectionsToDraw = null;
    private RectF mIndexbarRect;
    private TextView mIndexPopup;
    private ImageView mIndexScrollBar;
    public Context mContext;
    private int displayWidth = 0;
    private int scrollBarWidth = 0;
    private int scrollBarHeight = 0;
    private boolean mIsScrollEnabled = true;
    /**
     * Set in setAdapter for landscape on a low-density display; it takes effect only when
     * setScrollEnable is next called.
     */
    private boolean mIsLandAndLowResolution = false;
    final int dpiDensity;

    public int mRotation;
    /**
     * Estimated list height (display height minus the list's top within the root view), used
     * instead of the laid-out height when the keyboard is up.
     */
    private int mMaxListHeight = 0;
    /**
     * Full list height without the keyboard, recorded once by onSizeChanged; the strip keeps this
     * height while the keyboard shrinks the list.
     */
    private int mInitialListHeight = 0;
    private int display_height;

    /**
     * Milliseconds between the last section change and the list jump; each new section cancels the
     * pending jump first, so a quick drag across several letters triggers only one jump.
     */
    int delayTime = 200;
    private int setSelection;
    private boolean isSmallScreen = false;
    private boolean adSizeChangedNotified = false;

    /**
     * Runs on the UI thread through the list's message queue; after jumping it reports the new
     * first and last visible positions to MainActivity.
     */
    private Runnable rSetSelection = new Runnable() {
        public void run() {
            mListView.setSelection(setSelection);
            MainActivity.setListFirstPosition(mListView.getFirstVisiblePosition());
            MainActivity.setListLastPosition(mListView.getLastVisiblePosition());
        }
    };

    /**
     * The list must sit inside a RelativeLayout two levels up, since the popup and thumb are added
     * there. If that layout has not been measured yet its width and height are 0, and the strip
     * rectangle only becomes usable once onSizeChanged rebuilds it.
     */
    public AlphabetScroller(Context context, ListView listView) {
        mListView = listView;
        mContext = context;
        mIndexbarWidth = mContext.getResources().getDimension(R.dimen.main_activity_scroll_bar_scroll_width);
        mIndexbarMarginTopBottom = mContext.getResources().getDimension(R.dimen.main_activity_scroll_bar_padding_top_bottom);
        mIndexbarMargin = 0;
        mFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scrollbar_fade_out_anim);
        mIndexColor = mContext.getResources().getColor(R.color.hig_quick_jump_index);
        mIndexTextSize = mContext.getResources().getDimension(R.dimen.hig_quick_jump_index);

        // Normal or small screens at medium density or below (density × 160 ≤ 160) count as small,
        // which makes the letters appear at full opacity instead of fading in.
        final int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        final float dpi = mContext.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;
        if ((screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
                && dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            isSmallScreen = true;
        }

        RelativeLayout relativeLayout = null;
        LayoutInflater inflater = null;
        float height = 0;
        float width = 0;
        // All three fields are still null during construction, so the inflation branches below run
        // here.
        if (mIndexPopup == null || mIndexScrollBar == null || mIndexbarRect == null) {
            relativeLayout = (RelativeLayout) mListView.getParent().getParent();
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            width = relativeLayout.getWidth();
            height = relativeLayout.getHeight();
        }
        if (mIndexPopup == null) {
            mIndexPopup = (TextView) inflater.inflate(R.layout.quickjump_bar_popup, null,
                    false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            relativeLayout.addView(mIndexPopup, params);
        }

        if (mIndexScrollBar == null) {
            mIndexScrollBar = (ImageView) inflater.inflate(R.layout.quickjump_bar_scroll,
                    null, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeLayout.addView(mIndexScrollBar, params);
            // Measured with unspecified specs so the thumb's natural size is known before layout;
            // these sizes are used later to centre and clamp it on the finger.
            mIndexScrollBar.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            scrollBarWidth = mIndexScrollBar.getMeasuredWidth();
            scrollBarHeight = mIndexScrollBar.getMeasuredHeight();
        }
        dpiDensity = context.getResources().getDisplayMetrics().densityDpi;

        mRotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // isKeyboardShown also refreshes display_height, so it must run before display_height is
        // read below.
        if (isKeyboardShown()) {
            if (mMaxListHeight == 0) {
                mMaxListHeight = display_height - getRecursiveTop(mListView);
            }
            height = mMaxListHeight;
        }
        // The strip is mIndexbarWidth wide at the right edge and inset vertically by the
        // top/bottom margin; for example width 720, bar width 40, margin 10 and height 1000 give
        // left 680, top 10, right 720, bottom 990.
        mIndexbarRect = new RectF(width - mIndexbarMargin - mIndexbarWidth,
                mIndexbarMarginTopBottom, width - mIndexbarMargin, height
                        - mIndexbarMarginTopBottom);
        displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Called last because setAdapter reads mRotation and dpiDensity, both set above.
        setAdapter(mListView.getAdapter());
    }

    public boolean isScrollEnabled() {
        return mIsScrollEnabled;
    }

    public void setScrollEnable(final boolean enable) {
        // Enabling is refused in landscape on a low-density screen; while disabled, draw, touches
        // and setAdapter do nothing.
        mIsScrollEnabled = enable && !mIsLandAndLowResolution;
    }

    /**
     * Letters are placed in equal slots down the strip, counted from mSectionsToDraw rather than
     * from the adapter's sections.
     */
    public void draw(Canvas canvas) {
        if (!mIsScrollEnabled) {
            return;
        }

        if (mSectionsToDraw != null && mSectionsToDraw.length > 0) {
            if (mCurrentSection >= 0) {
            }
            Paint paintTxt = new Paint();
            paintTxt.setColor(mIndexColor);
            paintTxt.setAlpha((int) (mAlphaRate * 255));
            paintTxt.setAntiAlias(true);
            paintTxt.setTextSize(mIndexTextSize);
            // Slot height; for example a 520px strip with 26 letters gives 20px slots.
            float charHeight = mIndexbarRect.height() / mSectionsToDraw.length;
            // Centres the text's ascent-to-descent box inside its slot; with 20px slots and 14px
            // text this is 3px.
            float paddingTop = (charHeight - (paintTxt.descent() - paintTxt.ascent())) / 2;
            for (int i = 0; i < mSectionsToDraw.length; i++) {
                float paddingLeft = (mIndexbarWidth - paintTxt.measureText(mSectionsToDraw[i])) / 2;
                // ascent() is negative, so subtracting it moves from the slot top down to the
                // baseline; each letter is also centred horizontally within the bar width.
                canvas.drawText(mSectionsToDraw[i], mIndexbarRect.left + paddingLeft,
                        mIndexbarRect.top + i * charHeight + paddingTop - paintTxt.ascent(),
                        paintTxt);
            }
        }
    }

    /**
     * Returns true for a down inside the strip while it is not hidden and for each move that
     * follows it; up and cancel return false.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        if (!mIsScrollEnabled) {
            return false;
        }

        boolean res = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            MainActivity.setScrollFling(false);
            // A down outside the strip or while hidden leaves mIsIndexing false, so the moves that
            // follow are ignored too.
            if (mState != STATE_HIDDEN && contains(event.getX(), event.getY())) {
                if (isKeyboardShown()) {
                    ((MainActivity) mContext).hideSoftKeyboard(mListView);
                }
                setState(STATE_SHOWN);
                mIsIndexing = true;
                mCurrentSection = getSectionByPoint(event.getY());

                mListView.removeCallbacks(rSetSelection);
                // Adds 1 to the adapter position when MainActivity.getVisibleListType() is 0.
                setSelection = mIndexer.getPositionForSection(mCurrentSection) + (MainActivity.getVisibleListType() == 0 ? 1 : 0);
                mListView.postDelayed(rSetSelection, delayTime);

                mIndexPopup.setText(mSections[mCurrentSection]);
                // With the keyboard up the popup stays hidden, but the thumb is still shown.
                if (!isKeyboardShown()) {
                    mIndexPopup.setVisibility(View.VISIBLE);
                }
                mIndexScrollBar.setVisibility(View.VISIBLE);
                final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mIndexScrollBar
                        .getLayoutParams();
				// Centres the thumb on the finger in the parent's coordinates, clamped to the list
				// top and bottom.
				int targetPositionY = (int) event.getY() - scrollBarHeight / 2 + mListView.getTop();
                // For example, with a 40px thumb and the list spanning 100 to 900, y=10 gives 90
                // and is clamped to 100; y=850 gives 930, whose bottom 970 passes 900, so the top
                // becomes 860.
                if (targetPositionY < mListView.getTop()) {
					mlp.topMargin = mListView.getTop();
                } else if ((targetPositionY + scrollBarHeight) > mListView.getBottom()) {
					mlp.topMargin = mListView.getBottom() - scrollBarHeight;
                } else {
                    mlp.topMargin = targetPositionY;
                }
                // Centres the thumb horizontally on the strip, measured back from the display's
                // right edge.
                mlp.leftMargin = (int) (displayWidth - mIndexbarWidth /2 - scrollBarWidth / 2);
                res = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // The drag stays active when the finger leaves the strip; such moves change nothing
            // until it returns, but still return true.
            if (mIsIndexing) {
                // Check if we are still inside the scroller view. If
                // not, ignore this event.
                if (contains(event.getX(), event.getY())) {
                    MainActivity.setScrollFling(true);
                    mCurrentSection = getSectionByPoint(event.getY());

                    mListView.removeCallbacks(rSetSelection);
                    setSelection = mIndexer.getPositionForSection(mCurrentSection) + (MainActivity.getVisibleListType() == 0 ? 1 : 0);
                    mListView.postDelayed(rSetSelection, delayTime);

                    mIndexPopup.setText(mSections[mCurrentSection]);
                    if (!isKeyboardShown()) {
                        mIndexPopup.setVisibility(View.VISIBLE);
                    }
                    mIndexScrollBar.setVisibility(View.VISIBLE);
                    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mIndexScrollBar
                            .getLayoutParams();

					int targetPositionY = (int) event.getY() - scrollBarHeight / 2 + mListView.getTop();
					if (targetPositionY < mListView.getTop()) {
						mlp.topMargin = mListView.getTop();
					} else if ((targetPositionY + scrollBarHeight) > mListView.getBottom()) {
						mlp.topMargin = mListView.getBottom() - scrollBarHeight;
					} else {
						mlp.topMargin = targetPositionY;
					}
                    mlp.leftMargin = (int) (displayWidth - mIndexbarWidth /2 - scrollBarWidth / 2);
                }
                res = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Releasing, or a cancel, clears the indexing state and, if the scroller was shown,
            // fades out and hides the popup and the thumb.
            MainActivity.setScrollFling(false);
            if (mIsIndexing) {
                mIsIndexing = false;
                mCurrentSection = -1;
            }
            // Only a fully shown scroller fades out here; one still fading in keeps its state.
            if (mState == STATE_SHOWN) {
                setState(STATE_HIDING);
                // Hide popup!
                if(mIndexPopup.getVisibility() == View.VISIBLE) {
                	mIndexPopup.startAnimation(mFadeOutAnimation);
                }
                mIndexPopup.setVisibility(View.GONE);
                if(mIndexScrollBar.getVisibility() == View.VISIBLE) {
                	mIndexScrollBar.startAnimation(mFadeOutAnimation);
                }
                mIndexScrollBar.setVisibility(View.GONE);
            }
            break;
        }
        return res;
    }

    /**
     * Sums getTop() from v up through its ancestors, stopping below the root view, which gives v's
     * top relative to the root.
     */
    private int getRecursiveTop(View v) {
        int top = v.getTop();
        while (v.getParent() != v.getRootView()) {
            View parent = (View) v.getParent();
            top += parent.getTop();
            v = parent;
        }
        return top;
    }

    /**
     * In portrait, the keyboard is taken to be shown when the list is shorter than 55% of the
     * display height. Landscape always reports false. This call also
     * refreshes display_height as a side effect.
     */
    private boolean isKeyboardShown() {
        Display display = ((WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point(0, 0);
        display.getSize(size);
        display_height = size.y;

        int screen_height = display_height;
        int list_view_height = mListView.getHeight();

        if (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation)
            return false;
        else
            return screen_height * 55 / 100 > list_view_height;
    }

    /**
     * Keeps the strip at the list's full height while the keyboard shrinks the list, by tracking
     * that height in mInitialListHeight.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	if (mInitialListHeight == 0) {
            // On the first layout, the new height is the full height when no keyboard is up;
            // otherwise it is estimated from the display height and the list's top.
            if (oldh == 0) {
                if (!isKeyboardShown()) {
                    mInitialListHeight = h;
                } else {
                    mInitialListHeight = display_height - getRecursiveTop(mListView);
                }
            } else {
                // A later resize seen while the keyboard is up means oldh was the height before it
                // opened.
                if (isKeyboardShown()) {
                    mInitialListHeight = oldh;
                }
            }
        }

        // For example, with mInitialListHeight 1000, the keyboard opening gives h=500 and the
        // strip is still built for 1000. If the ad-size flag is set and no keyboard is up, a
        // smaller h such as 950 becomes the new full height and the flag is cleared.
        if(h <= mInitialListHeight) {
            if(!isKeyboardShown() && isAdSizeChangedNotified()) {
            	setAdSizeChangedNotified(false);
                mInitialListHeight = h;
            }

            h = mInitialListHeight;
        }

        // Rebuilt with the view's new width; the display width that places the thumb is refreshed
        // too.
        mIndexbarRect = new RectF(w - mIndexbarMargin - mIndexbarWidth,
                mIndexbarMarginTopBottom, w - mIndexbarMargin, h
                        - mIndexbarMarginTopBottom);
        displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        // A resize during a drag drops the popup's cached drawing and shows it again.
        if (mIsScrollEnabled) {
            // need to reset popup
            if (mIsIndexing) {
                mIndexPopup.destroyDrawingCache();
                mIndexPopup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the scroller if it is enabled and hidden; otherwise moves it to
     * the hiding state.
     */
    public void show() {
        if (mIsScrollEnabled && mState == STATE_HIDDEN) {
            setState(STATE_SHOWING);
        } else {
            setState(STATE_HIDING);
        }
    }

    /**
     * Hides the scroller.
     */
    public void hide() {
        if (mState == STATE_SHOWN) {
            setState(STATE_HIDING);
        }
    }

    /**
     * Does nothing while disabled or when the unwrapped adapter is not a ContactsAdapter, keeping
     * the previous sections.
     */
    public void setAdapter(Adapter adapter) {
        if (!mIsScrollEnabled) {
            return;
        }

        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof ContactsAdapter) {
            mIndexer = (ContactsAdapter) adapter;
            // The last section is kept only when the '?' header has at least one contact;
            // otherwise it is dropped, so 27 sections become 26.
            if (mIndexer.mContactsPerHeader.containsKey('?')
                    && mIndexer.mContactsPerHeader.get('?') > 0 ) {
                // original alphabet title(current one)
                mSections = (String[]) ((ContactsAdapter) adapter).getSections();
            } else {
                // remove from QuickScroll alphabet title
                String[] originalSections = (String[]) ((ContactsAdapter) adapter)
                        .getSections();
                mSections = new String[originalSections.length - 1];
                for (int i = 0; i < mSections.length; i++) {
                    mSections[i] = originalSections[i];
                }
            }

            // Low-density displays use the shorter landscape alphabet in portrait and leave the
            // landscape one empty.
            if(dpiDensity == DisplayMetrics.DENSITY_LOW) {
            	quickScrollAlphabet = mContext.getString(R.string.quick_scroll_alphabet_landscape);
            	quickScrollAlphabetLandscape = "";
            }
            else {
            	quickScrollAlphabet = mContext.getString(R.string.quick_scroll_alphabet);
            	quickScrollAlphabetLandscape = mContext.getString(R.string.quick_scroll_alphabet_landscape);
            }

			// ROTATION_90 and ROTATION_270 are the two landscape orientations, which use the
			// landscape alphabet.
			if (mRotation == Surface.ROTATION_90 || mRotation == Surface.ROTATION_270) {

            	if(dpiDensity == DisplayMetrics.DENSITY_LOW)
            		mIsLandAndLowResolution = true;

            	int length;
            	if (mIndexer.mContactsPerHeader.containsKey('?')
                        && mIndexer.mContactsPerHeader.get('?') > 0 ) {
                    // original alphabet title(current one)
                    length = quickScrollAlphabetLandscape.length();
                } else {
                    // remove from QuickScroll alphabet title
                    length = quickScrollAlphabetLandscape.length() - 1;
                }

				// Handles the empty landscape alphabet on low density: length 0 minus 1 is -1,
				// clamped to 0, so no letters are drawn.
				if (length < 0) {
					length = 0;
				}
				// Each character of the alphabet string becomes its own entry, minus the last one
				// when '?' has no contacts.
				mSectionsToDraw = new String[length];

                for (int i = 0; i < mSectionsToDraw.length; i++) {
                    mSectionsToDraw[i] = "" + quickScrollAlphabetLandscape.charAt(i);
                }
            } else {
            	mIsLandAndLowResolution = false;
            	int length;
				if (mIndexer.mContactsPerHeader.containsKey('?')
						&& mIndexer.mContactsPerHeader.get('?') > 0) {
                    // original alphabet title(current one)
                    length = quickScrollAlphabet.length();
                } else {
                    // remove from QuickScroll alphabet title
                    length = quickScrollAlphabet.length() - 1;
                }

                if (length < 0) {
                    length = 0;
                }
                mSectionsToDraw = new String[length];

                for (int i = 0; i < mSectionsToDraw.length; i++) {
                    mSectionsToDraw[i] = "" + quickScrollAlphabet.charAt(i);
                }
            }
        }
    }

    /**
     * Out-of-range states are ignored. STATE_HIDDEN and STATE_SHOWN cancel any pending fade tick,
     * STATE_SHOWING restarts the fade, and STATE_HIDING only records the state.
     */
    private void setState(int state) {
        if (state < STATE_HIDDEN || state > STATE_HIDING) {
            return;
        }

        mState = state;
        switch (mState) {
        case STATE_HIDDEN:
            mHandler.removeMessages(0);
            break;
        case STATE_SHOWING:
            // Small screens start at full opacity; the first handler tick then finds the alpha
            // above 0.9 and moves straight to shown.
            if(isSmallScreen)
                mAlphaRate = 1;
            else
                mAlphaRate = 0;
            fade(0);
            break;
        case STATE_SHOWN:
            mHandler.removeMessages(0);
            break;
        }
    }

    /**
     * Only the strip's left edge bounds x, so any x to its right counts; y may extend one margin
     * above and below the rectangle.
     */
    public boolean contains(float x, float y) {
        return (mIsScrollEnabled && x >= mIndexbarRect.left
                && y >= (mIndexbarRect.top - mIndexbarMarginTopBottom)
                && y <= (mIndexbarRect.top + mIndexbarRect.height() + mIndexbarMarginTopBottom));
    }

    /**
     * Returns 0 when disabled or without sections, 0 above the top margin, and the last index at
     * or below the bottom margin.
     */
    private int getSectionByPoint(float y) {
        if (!mIsScrollEnabled || mSections == null || mSections.length == 0) {
            return 0;
        }

        if (y < mIndexbarRect.top + mIndexbarMarginTopBottom) {
            return 0;
        }
        if (y >= mIndexbarRect.top + mIndexbarRect.height()
                - mIndexbarMarginTopBottom) {
            return mSections.length - 1;
        }
        // Divides the space inside both margins evenly among the sections; e.g. top 10, margin 10
        // and height 280 leave 260px for 26 sections, 10px each, so y=125 gives (125-20)/10 =
        // 10.5, truncated to section 10.
        return (int) ((y - mIndexbarRect.top - mIndexbarMarginTopBottom) / ((mIndexbarRect
                .height() - 2 * mIndexbarMarginTopBottom) / mSections.length));
    }

    /**
     * Runs the fade-in on the looper of the thread that built the scroller; messages arriving in
     * any state but showing are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (mState) {
            case STATE_SHOWING:
                // Fade in effect
                mAlphaRate = (float) (mAlphaRate + (1 - mAlphaRate) * 0.2);
                if (mAlphaRate > 0.9) {
                    mAlphaRate = 1;
                    setState(STATE_SHOWN);
                }
                mListView.invalidate();
                fade(10);
                break;
            }
        }
    };

    /**
     * Keeps at most one tick pending: any earlier one is removed before the new one is posted
     * delay ms from now.
     */
    private void fade(final long delay) {
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Set by callers; onSizeChanged reads and clears it when it accepts a smaller list height as
     * the new full height.
     */
    public boolean isAdSizeChangedNotified() {
        return adSizeChangedNotified;
    }

    public void setAdSizeChangedNotified(boolean adSizeChangedNotified) {
        this.adSizeChangedNotified = adSizeChangedNotified;
    }
}
