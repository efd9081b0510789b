/*
 * Shows a floating overlay belt during a call, with the SIM name, a contact buyer name, the SIM
 * slot and the call direction taken from the start intent. onStartCommand sizes the window,
 * registers phoneStateReceiver, builds the layout and touch handling, then starts mTask. The
 * worker loop of mTask asks the main thread every 300 ms to add the overlay and, after the 10 s
 * belt timer fires, to collapse it once. The timer starts on add for an outgoing call, or once
 * CallListener.mAnsweredCall is true for an incoming one. An idle phone state stops the service,
 * and onDestroy removes the overlay and cancels the loop.
 */
package com.lge.smartcall.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.smartcall.R;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.receivers.CallListener;
import com.lge.smartcall.utils.PermissionUtil;

public class CallBarPopupService extends Service {

    private static final String LOG_TAG = "CallBarPopupService";

    /**
     * Extra keys of the starting intent. SUBSCRIPTION above 0 picks the second SIM icon, and
     * INCOMING_OUTGOING_CALL is true for an incoming call.
     */
    public static final String SIM_BUYER_NAME = "sim_buyer_name";
    public static final String CONTACT_BUYER_NAME = "contact_buyer_name";
    public static final String CONTACT_BUYER_COLOR = "contact_buyer_color";
    public static final String INCOMING_OUTGOING_CALL = "incoming_outgoing_call";
    public static final String SUBSCRIPTION = "subscription";

    /**
     * Cover broadcast action and the int extra that holds its state, which is compared with
     * COVER_CLOSED and COVER_OPENED.
     */
    private static final String ACTION_COVER_EVENT = "com.lge.android.intent.action.ACCESSORY_COVER_EVENT";
    private static final String COVER_STATE = "com.lge.intent.extra.ACCESSORY_COVER_STATE";
    /**
     * Delay in ms (10 s) between starting the belt timer and mTimeoutRunnable marking it expired.
     */
    private static final int BELT_TIMER = 10000;
    /**
     * Pause in ms between passes of mTask's loop, so add and hide requests are checked about three
     * times a second.
     */
    private static final int LOOP_DELAY_MS = 300;

    private static final int COVER_CLOSED = 1;
    private static final int COVER_OPENED = 0;
    /**
     * Added to the cover receiver's filter, but onReceive acts only on ACTION_COVER_EVENT, so this
     * action changes nothing there.
     */
    private static final String ACTION_SCREEN_ON = "com.lge.android.intent.action.SCREEN_ON";

    /**
     * Chooses the call arrow icon and decides whether the belt timer starts on add (outgoing) or
     * on answer (incoming).
     */
    private boolean mIsIncomingCall;
    /**
     * Built while the service object is constructed, so it is bound to that thread's looper. As a
     * result, mTimeoutRunnable runs there even when mTask posts it from its worker thread.
     */
    private Handler mTimeoutHandler = new Handler();
    private Animation mTranslateLeft;
    private Animation mTranslateRight;
    /**
     * Drag bounds for the window's y offset: the overlay is kept between mWindowMarginTop and
     * mWindowHeight minus mWindowMarginBottom.
     */
    private int mWindowHeight;
    private int mWindowMarginTop;
    private int mWindowMarginBottom;
    private WindowManager mWindowManager;
    private FrameLayout mCallBar;
    private LinearLayout mInformationBeltContainer;
    private LinearLayout mInformationBeltButtonContainer;
    private WindowManager.LayoutParams mParams;
    private ImageButton mInformationBeltButton;
    private BroadcastReceiver mCoverStateReceiver = null;
    /**
     * Set only by mTimeoutRunnable; once it is true, mTask stops requesting "add" and moves on to
     * the one-time hide.
     */
    private boolean mBeltTimeout = false;
    /**
     * True while a timeout is posted, so the loop does not post another one on each pass.
     */
    private boolean mBeltTimeoutRunning = false;
    /**
     * Cleared after the automatic hide or after a manual toggle, so the belt collapses by itself
     * at most once.
     */
    private boolean mAutoHide = true;
    /**
     * Guards addCallBarPopup against the repeated "add" requests that the loop sends on every
     * pass.
     */
    private boolean mIsShowingPopup = false;

    /* cover state */
    private int mCoverState = -1;

    /**
     * True while the belt is expanded and false while only its button shows. Because it is static,
     * it keeps its value across service instances in the same process.
     */
    private static boolean sCallBarAppearanceFull = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Moves the Information Belt to the middle of the screen when the Quick Cover is closed
    // and back to the top when it is opened.

    private void configureBarPopupByQuickCoverState() {

        // Registered each time the overlay is added. Cover events are ignored while mCallBar is
        // not attached, since updateViewLayout needs an attached view. A closed cover puts the
        // window's top at half the screen height (a 1920 px screen gives y = 960); an opened cover
        // restores call_bar_padding_top.
        mCoverStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ACTION_COVER_EVENT)) {
                    if (mCallBar.getParent() != null) {
                        mCoverState = intent.getIntExtra(COVER_STATE, -1);
                    } else {
                        return;
                    }

                    if (mCoverState == COVER_CLOSED) {

                        Resources resources = getApplicationContext().getResources();
                        DisplayMetrics metrics = resources.getDisplayMetrics();
                        mParams.y = (metrics.heightPixels / 2);
                        mWindowManager.updateViewLayout(mCallBar, mParams);

                    } else if (mCoverState == COVER_OPENED) {

                        mParams.y = (int) getResources().getDimension(R.dimen.call_bar_padding_top);
                        mWindowManager.updateViewLayout(mCallBar, mParams);
                    }
                }
            }
        };

        IntentFilter coverStateFilter = new IntentFilter();
        coverStateFilter.addAction(ACTION_SCREEN_ON);
        coverStateFilter.addAction(ACTION_COVER_EVENT);
        // Registered on the application context, which is why onDestroy unregisters it from that
        // same context.
        getApplicationContext().registerReceiver(mCoverStateReceiver, coverStateFilter);

    }

    /*
     * Marks the belt timer as expired.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        // Runs on mTimeoutHandler's thread. After it runs, the next pass of mTask publishes "hide"
        // if mAutoHide is still set.
        @Override
        public void run() {
            mBeltTimeoutRunning = false;
            mBeltTimeout = true;
        }
    };


    /**
     * Shows the belt and hides it once the belt timer has expired
     */
    private final AsyncTask<Void, String, Void> mTask = new AsyncTask<Void, String, Void>() {

        // Limits the overlay-permission toast to one per task run.
        boolean messageNotDisplayed = true;

        @Override
        protected Void doInBackground(Void... params) {
            // Loops until the task is cancelled. The timed wait on the task's own monitor serves
            // as the 300 ms pause, and an interrupt only prints a trace before the loop continues.
            while (!isCancelled()) {
                try {
                    synchronized (this) {
                        this.wait(LOOP_DELAY_MS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // For an incoming call, the timer starts only after CallListener reports the call
                // answered; mBeltTimeoutRunning keeps later passes from posting it again.
                if (mIsIncomingCall && CallListener.mAnsweredCall) {
                    if (!mBeltTimeoutRunning) {
                        mBeltTimeoutRunning = true;
                        mTimeoutHandler.postDelayed(mTimeoutRunnable, BELT_TIMER);
                    }
                }

                // Before expiry, "add" is sent on every pass, so an overlay blocked by a missing
                // permission appears on the first pass after the permission is granted.
                if (!mBeltTimeout) {
                    publishProgress("add");
                } else {
                    if (mAutoHide) {
                        publishProgress("hide");
                        mAutoHide = false;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread, where the window and views may be touched; the first value
            // selects hide or add.
            if (values != null && "hide".equalsIgnoreCase(values[0])) {
                hideCallBarPopup();
            } else if (values != null && "add".equalsIgnoreCase(values[0])) {
                // From Android 6.0 on, drawing over other apps needs the overlay permission.
                // Without it, the add is skipped and only the toast is shown.
                if (PermissionUtil.isAndroidMarshmallowOrHigher() && !Settings.canDrawOverlays(getApplicationContext())) {
                    if(messageNotDisplayed) {
                        String message = getString(R.string.enable_information_belt_message);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        messageNotDisplayed = false;
                    }
                } else {
                    addCallBarPopup();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after cancel() once doInBackground returns, which with cancel(false) can
            // take up to one more 300 ms wait.
            removeCallBarPopup();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Any failure during setup is only printed. The service still returns START_NOT_STICKY, so
        // the system will not recreate it after killing it.
        try {

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Point smallestSize = new Point();
            Point largestSize = new Point();
            // largestSize.y is the tallest height the display reports over all rotations, and it
            // is used as the lower drag bound.
            mWindowManager.getDefaultDisplay().getCurrentSizeRange(smallestSize, largestSize);

            mWindowHeight = largestSize.y;
            mWindowMarginTop = (int) getResources().getDimension(R.dimen.information_belt_margin_top);
            mWindowMarginBottom = (int) getResources().getDimension(R.dimen.information_belt_margin_bottom);

            Resources resources = getApplicationContext().getResources();
            // Platform dimen for the navigation bar. getIdentifier returns 0 when it is absent,
            // which leaves the bottom margin unchanged.
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            if (id > 0) {
                mWindowMarginBottom += resources.getDimensionPixelSize(id);
            }

            // A phone-type overlay sized to its content; FLAG_NOT_FOCUSABLE keeps key focus with
            // the window underneath.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Top-start gravity makes x and y offsets from the top-left corner. So y is the
            // distance from the top edge, which dragging and cover events change.
            mParams.gravity = Gravity.TOP | Gravity.START;
            mParams.x = 0;
            mParams.y = (int) getResources().getDimension(R.dimen.call_bar_padding_top);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Stays registered until onDestroy; its IDLE case is what ends the service.
            registerReceiver(phoneStateReceiver, intentFilter);

            mIsIncomingCall = intent.getExtras().getBoolean(INCOMING_OUTGOING_CALL);

            // The order matters: setCallBarLayout assigns mInformationBeltButton, which the touch
            // listener is then set on. The task runs last because it adds mCallBar.
            setTranslateAnimations(this);
            setCallBarLayout(intent);
            setInformationBeltTouchListener();

            // starts task for appearance management of the bar popup
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Overlay removal and cover-receiver unregistering run only while mTask is RUNNING.
        // cancel(false) lets the loop finish its wait; onCancelled then calls removeCallBarPopup
        // again, and with the view already detached that clears mWindowManager. Unregistering a
        // receiver that is not registered throws IllegalArgumentException, which is logged.
        try {
            unregisterReceiver(phoneStateReceiver);
            if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
                removeCallBarPopup();
                if (mCoverStateReceiver != null) {
                    getApplicationContext().unregisterReceiver(mCoverStateReceiver);
                }
                mTask.cancel(false); // do not interrupt the running task
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException");
        }
    }

    /**
     * Adds the overlay at most once per show and registers the cover receiver with it; for an
     * outgoing call, the belt timer starts at once. If addView throws, the flags stay false and
     * the next "add" pass tries again.
     */
    private void addCallBarPopup() {
        try {
            if (!mIsShowingPopup && mWindowManager != null) {
                mWindowManager.addView(mCallBar, mParams); // adds the view meaning that the information belt will have appeared
                configureBarPopupByQuickCoverState(); // configure the bar-popup behaviour if the "quick cover" is applied
                // case of Outgoing call, display the information belt
                if (!mIsIncomingCall) {
                    // start belt timer in case of not incoming call.
                    mBeltTimeoutRunning = true;
                    mTimeoutHandler.postDelayed(mTimeoutRunnable, BELT_TIMER);
                }

                mIsShowingPopup = true;
                sCallBarAppearanceFull = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses only a belt that is shown and expanded. The container slides left and the
     * translate_left listener sets it GONE at the end, leaving the button with its left-square
     * background.
     */
    private void hideCallBarPopup() {
        if (mIsShowingPopup && sCallBarAppearanceFull) {
            mInformationBeltContainer.startAnimation(mTranslateLeft);
            mInformationBeltButtonContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.left_square_shape));
            sCallBarAppearanceFull = false;
        }
    }

    /**
     * Pending timeouts are dropped first so mTimeoutRunnable cannot fire afterwards. If the view
     * is not attached, mWindowManager is cleared, which makes later addCallBarPopup calls do
     * nothing.
     */
    private void removeCallBarPopup() {
        try {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            if (mCallBar.getParent() != null) {
                mWindowManager.removeView(mCallBar);
            } else {
                mWindowManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set the layout of the information belt
     *
     * @param intent with the sim card buyer name
     */

    private void setCallBarLayout(Intent intent) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // A later start command fills the belt already shown instead of replacing it.
        if (mCallBar == null) {
            mCallBar = (FrameLayout) inflater.inflate(R.layout.information_belt, null);
        }

        mInformationBeltButton = (ImageButton) mCallBar.findViewById(R.id.information_belt_button);
        mInformationBeltContainer = (LinearLayout) mCallBar.findViewById(R.id.information_belt_container);
        mInformationBeltButtonContainer = (LinearLayout) mCallBar.findViewById(R.id.information_belt_button_container);

        TextView simInfoOperator = (TextView) mCallBar.findViewById(R.id.sim_info_operator);
        TextView contactInfoOperator = (TextView) mCallBar.findViewById(R.id.contact_info_operator);
        ImageView callArrow = (ImageView) mCallBar.findViewById(R.id.call_arrow);

        // Falls back to SIMReader's operator name when the extra is missing, empty or equal to the
        // localized unknown string.
        String simInfoText = intent.getExtras().getString(SIM_BUYER_NAME);

        if(simInfoText == null || simInfoText.isEmpty() || simInfoText.equals(getString(R.string.unknown))) {
            simInfoText = SIMReader.getOperatorNameByMnc(getApplicationContext());
        }

        // A missing contact name shows the localized unknown string instead.
        String contactInfoText = intent.getExtras().getString(CONTACT_BUYER_NAME);

        if(contactInfoText == null) {
            contactInfoText = getString(R.string.unknown);
        }

        // set sim buyer name
        simInfoOperator.setText(simInfoText.toUpperCase());

        // set sim theme from buyer name
        int subscription = intent.getExtras().getInt(SUBSCRIPTION);
        // The slot index and the contact text are handed to SIMReader together with the contact
        // TextView.
        SIMReader.setSimThemeBackground(getApplicationContext(), subscription, contactInfoOperator, contactInfoText);

        // set selected sim card icon
        ImageView slotSimInfo = (ImageView) mCallBar.findViewById(R.id.slot_sim_info);
        // Slot 0, or a missing extra (getInt then returns 0), shows the first SIM icon; any higher
        // value shows the second.
        if (subscription > 0) {
            slotSimInfo.setImageResource(R.drawable.ic_sim_02);
        } else {
            slotSimInfo.setImageResource(R.drawable.ic_sim_01);
        }

        // set call type icon
        if (mIsIncomingCall) {
            callArrow.setImageResource(R.drawable.ic_arrow_incoming);
        } else {
            callArrow.setImageResource(R.drawable.ic_arrow_outgoing);
        }

    }

    /**
     * Only the left slide has a listener, which sets the container GONE when the slide ends. The
     * right slide has none, which is why the expand path makes the container VISIBLE before
     * starting it.
     */
    private void setTranslateAnimations(Context context) {

        mTranslateLeft = AnimationUtils.loadAnimation(context, R.anim.translate_left);
        mTranslateRight = AnimationUtils.loadAnimation(context, R.anim.translate_right);

        mTranslateLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mInformationBeltContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void setInformationBeltTouchListener() {
        // Dragging the button moves the whole window vertically. A release within 5 px of where
        // the press started counts as a tap that toggles the belt.
        mInformationBeltButton.setOnTouchListener(new View.OnTouchListener() {

            private int initialY;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // down and up events are consumed, all others are passed on
                boolean consumed = true;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Start point of a drag: the window's y and the finger's screen y.
                        initialY = mParams.y;
                        initialTouchY = event.getRawY();

                        break;

                    case MotionEvent.ACTION_UP:

                        // check if there isn't moving when a click happens
                        if (initialY == mParams.y || Math.abs(initialY - mParams.y) < 5) {

                            if (sCallBarAppearanceFull) {

                                // A manual toggle cancels the auto-hide timer and ends the
                                // auto-hide, so a timer posted again cannot collapse the belt
                                // afterwards.
                                mAutoHide = false;
                                if (mBeltTimeoutRunning) {
                                    mTimeoutHandler.removeCallbacksAndMessages(null);
                                    mBeltTimeoutRunning = false;
                                }

                                mInformationBeltContainer.startAnimation(mTranslateLeft);
                                mInformationBeltButtonContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.left_square_shape));

                            } else {
                                mInformationBeltContainer.setVisibility(View.VISIBLE);
                                mInformationBeltContainer.startAnimation(mTranslateRight);
                                mInformationBeltButtonContainer.setBackgroundColor(Color.TRANSPARENT);
                            }

                            mWindowManager.updateViewLayout(mCallBar, mParams);
                            // Flips the flag after the toggle, so the next tap takes the other
                            // branch.
                            sCallBarAppearanceFull = sCallBarAppearanceFull ? false : true;
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The new y is the start y plus the finger's travel: start 200 with the
                        // finger going from 500 to 350 gives 50, which is raised to
                        // mWindowMarginTop if that is larger.
                        mParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        if (mParams.y <= 0 + mWindowMarginTop) {
                            mParams.y = mWindowMarginTop;
                        } else if (mParams.y >= mWindowHeight - mWindowMarginBottom) {
                            mParams.y = mWindowHeight - mWindowMarginBottom;
                        }

                        mWindowManager.updateViewLayout(mCallBar, mParams);
                        consumed = false;
                        break;

                    default:
                        consumed = false;
                        break;
                }
                return consumed;
            }
        });
    }


    /**
     * Class responsible to read the intents of the call management of the phone statement
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        // ACTION_NEW_OUTGOING_CALL carries no EXTRA_STATE, so it maps to -1 and matches no case.
        // Only the idle state acts, and stopSelf leads to onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            int state_type = convertStateType(state);

            switch (state_type) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    stopSelf();
                    break;
            }
        }
    };

    /**
     * Maps a TelephonyManager state string to its CALL_STATE_ value; null or any other string
     * gives -1.
     */
    private int convertStateType(String state) {
        int state_type = -1;

        if (state != null) {
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state_type = TelephonyManager.CALL_STATE_RINGING;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state_type = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state_type = TelephonyManager.CALL_STATE_IDLE;
            }
        }

        return state_type;
    }
}
