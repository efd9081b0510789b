package com.lge.smartcall.widget;

import android.view.ScaleGestureDetector;

public interface Zoomable {

    /**
     * Applied both on pinch steps and on setAdapter, with the restored or reset value.
     */
    public void setScaleFactor(float scaleFactor);

    public boolean isZoomEnabled();

    public void enterZoomMode();

    public void exitZoomMode();

    /**
     * Returns true when the adapter handles zooming with its own special zoom mode
     * instead of plain scaling.
     */
    public boolean hasSpecialZoom();

    /**
     * Called once at scale end, only when hasSpecialZoom is true.
     */
    public void performSpecialZoom(ScaleGestureDetector scaleGestureDetector, int displayedWidth,
            int displayedHeight);

    /**
     * Called at scale begin, paired with enableClicks at scale end.
     */
    public void disableClicks();

    public void enableClicks();

}
