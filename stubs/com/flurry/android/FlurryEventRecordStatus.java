// Stand-in for Flurry's FlurryEventRecordStatus: whether FlurryAgent.logEvent recorded an event.
package com.flurry.android;

/**
 * The Flurry SDK's enum has more statuses than these two.
 */
public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
