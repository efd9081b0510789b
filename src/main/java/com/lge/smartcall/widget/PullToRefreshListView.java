package com.lge.smartcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.utils.TimestampLoader;

/**
 * A ListView whose header row, at position 0, shows when the data was last updated and a
 * CircleRotateView while refreshing. Pulling the list down from its top by more than the header's
 * height and letting go asks the listener to refresh.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mOnRefreshListener;
    private View mHeader;
    private TextView mHeaderText;
    private CircleRotateView mProgress;
    private boolean mRefreshing = false;
    /**
     * -1 means no pull is under way: the press began with the list not at its top, or it was
     * released or cancelled.
     */
    private float mDownY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mHeader = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
        mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        mProgress = (CircleRotateView) mHeader.findViewById(R.id.pull_to_refresh_progress);
        // Added from the constructor, before any adapter is set, as older platform versions
        // require for header views. It is not selectable.
        addHeaderView(mHeader, null, false);
        mHeaderText.setText(TimestampLoader.getUpdateMessage(getContext()));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows the header in its refreshing state, for a refresh started elsewhere too.
     */
    public void setRefreshing() {
        mRefreshing = true;
        // mRefreshing stays true until onRefreshComplete, and further pulls are ignored until
        // then.
        mHeaderText.setText(R.string.pull_to_refresh_refreshing);
        mProgress.start();
    }

    /**
     * Back to the last-update text, read again.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mProgress.stop();
        mHeaderText.setText(TimestampLoader.getUpdateMessage(getContext()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag that starts on a clickable child reaches onTouchEvent only after its down event,
        // once the list takes the drag over.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a press made while the first row is shown can start a pull.
            mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // A refresh starts only if the press began at the top, no refresh is running, the
                // list is still at its top, and the finger moved down more than the header's
                // height. For example, with a 60 px header, releasing 61 px below the press
                // refreshes.
                if (mDownY >= 0 && !mRefreshing && getFirstVisiblePosition() == 0
                        && ev.getY() - mDownY > mHeader.getHeight()) {
                    // The header is set before the listener runs, so a listener that calls
                    // onRefreshComplete at once leaves the last-update text showing.
                    setRefreshing();
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                }
                mDownY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                break;
        }
        // The list still handles every event itself, so scrolling and clicks work as usual.
        return super.onTouchEvent(ev);
    }
}
