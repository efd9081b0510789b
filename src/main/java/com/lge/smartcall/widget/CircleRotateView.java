/*
 * Shows a busy indicator: a ring in one color with an arc in another color drawn on the same
 * circle, its start and sweep angles stepped by a background thread. start() makes the view
 * visible and launches a loop that changes the angles every 5ms and posts invalidate() to the main
 * thread; stop() clears the flag that ends the loop and hides the view.
 */
package com.lge.smartcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lge.smartcall.R;

public class CircleRotateView extends View {

    private volatile boolean mAnimationEnabled;
    // Counts the starts; a loop ends once a later start() has begun another.
    private volatile int mAnimationRun;

    private float mStartAngle;
    private float mSweepAngle;

    private Rect mLocalVisibleRect;
    private RectF mBoxToDraw;
    private Paint mPaint;
    
    private Context mContext;

    private static final int INTERVAL = 5;

    private int mCircleColor;
    private int mCircleStrokeWidth;
    private int mArcStrokeWidth;
    private int mArcColor;
    
    public CircleRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mStartAngle = 0;

        mLocalVisibleRect = new Rect();
        mBoxToDraw = new RectF();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        initializeProperties(attrs);
        setVisibility(View.GONE);
    }

    private void initializeProperties(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.circleView);

        // Stroke widths and colors come from the circleView attributes, defaulting to 5px, a gray
        // ring and a white arc.
        mCircleStrokeWidth = typedArray.getInt(R.styleable.circleView_circleStrokeWidth, 5);
        mArcStrokeWidth = typedArray.getInt(R.styleable.circleView_arcStrokeWidth, 5);

        mCircleColor = typedArray.getInt(R.styleable.circleView_circleColor, Color.GRAY);
        mArcColor = typedArray.getInt(R.styleable.circleView_arcColor, Color.WHITE);

        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        mPaint.setDither(true);
        mPaint.setColor(mCircleColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircleStrokeWidth);

        getLocalVisibleRect(mLocalVisibleRect);

        float cx = Math.min(getWidth(), getHeight()) / 2f;
        float cy = cx;
        float radius = cx - mCircleStrokeWidth / 2f;

        canvas.drawCircle(cx, cy, radius, mPaint);

        // innerCircleWidth is half the ring stroke and outerCircleWidth works out to cx + radius,
        // so the arc's box matches the ring; e.g. a 100px view with stroke 5 gives centre 50,
        // radius 47.5 and a box from 2.5 to 97.5.
        float innerCircleWidth = cx - radius;
        float outerCircleWidth = (cx - innerCircleWidth / 2) * 2;

        mPaint.setColor(mArcColor);
        mPaint.setStrokeWidth(mArcStrokeWidth);
        mBoxToDraw.left = innerCircleWidth;
        mBoxToDraw.top = innerCircleWidth;
        mBoxToDraw.right = outerCircleWidth;
        mBoxToDraw.bottom = outerCircleWidth;

        canvas.drawArc(mBoxToDraw, mStartAngle, mSweepAngle, false, mPaint);
    }

    public void start() {
    	// Only a hidden view starts, so calling start() again while visible does nothing.
    	if(getVisibility() != View.VISIBLE) {
    		mAnimationEnabled = true;
    		// Each start bumps the counter and a loop exits once it no longer matches, so a stop
    		// followed by a quick restart does not leave two loops running.
    		final int thisRun = ++mAnimationRun;
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				int flag = 1;
    				while (mAnimationEnabled && thisRun == mAnimationRun) {
    					if (mSweepAngle > 360) {
    						flag = -1;
    					} else if (mSweepAngle < 0) {
    						flag = 1;
    					}
    					// With flag 1 the sweep grows by 1; once it passes 360 the flag turns -1
    					// and (361 - 1) × -1 makes it -360, then the flag returns to 1 and it
    					// climbs back toward 0, so the arc grows to a full clockwise circle and
    					// then shrinks as a counterclockwise arc.
    					mSweepAngle = (mSweepAngle + flag) * flag;
    					// The start angle advances 1 degree per step and wraps to 0 after passing
    					// 360.
    					if(mStartAngle > 360) {
    						mStartAngle = 0;
    					}
    					mStartAngle += 1;
    					new Handler(Looper.getMainLooper()).post(new Runnable() {
    						@Override
    						public void run() {
    							invalidate();
    						}
    					});

    					// An interrupt is only printed and the loop keeps going.
    					try {
    						Thread.sleep(INTERVAL);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}                    
    			}
    		}).start();
    		setVisibility(View.VISIBLE);
    	}
    }

    public void stop() {
        // The loop sees this at its next check and exits; the angles keep their values for the
        // next start.
        mAnimationEnabled = false;
        setVisibility(View.GONE);
    }
}
