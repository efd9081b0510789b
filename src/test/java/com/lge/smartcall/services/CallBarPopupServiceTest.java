/*
 * Drives the call information belt service the way a caller would start it, with extras for the
 * SIM slot and its buyer name, the call direction, and the contact's buyer name and colour tag.
 * The belt is the first view added to the shadowed window manager. Each test then inspects that
 * view, feeds it synthetic touch events, runs the main looper to fire its timers, or sends an idle
 * phone-state broadcast and expects the view and the service to be gone. The overlay permission is
 * set through ShadowSettings before each start, because without it no view is added and a toast
 * appears instead.
 */
package com.lge.smartcall.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.smartcall.AppHost;
import com.lge.smartcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The information belt, started with the extras CallListener.makeOverlayWindow gives it: an
 * outgoing call on SIM 2 (Claro) to a TIM number.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBarPopupServiceTest {

    private Application app;
    private WindowManager windowManager;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start(null);
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private View startBelt() throws InterruptedException {
        // Slot 1 with the direction extra false should show the second SIM icon and the outgoing
        // arrow, as the first test asserts.
        app.startService(new Intent(app, CallBarPopupService.class)
                .putExtra(CallBarPopupService.SUBSCRIPTION, 1)
                .putExtra(CallBarPopupService.SIM_BUYER_NAME, "Claro")
                .putExtra(CallBarPopupService.INCOMING_OUTGOING_CALL, false)
                .putExtra(CallBarPopupService.CONTACT_BUYER_NAME, "TIM")
                .putExtra(CallBarPopupService.CONTACT_BUYER_COLOR, R.drawable.list_sim_color_tag_01));
        AppHost.settle();
        // Returns null when no window was added, which the permission test relies on.
        return views().isEmpty() ? null : views().get(0);
    }

    private List<View> views() {
        // The shadow's list holds the views currently added to the window manager, so an empty
        // list means the belt has been removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** Lets the belt's 300 ms loop run once and delivers what it posted. */
    private static void tick() throws InterruptedException {
        // The loop runs on real time rather than the looper's clock, so a real one-second sleep
        // lets it run at least once before idle() delivers what it posted to the main looper.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float rawY) {
        // The event has down time 0, x 10, the given y and no meta state; setLocation makes the
        // view-local coordinates match, so y and rawY are the same value.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, rawY, 0);
        event.setLocation(10, rawY);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void showsTheSimsAndTheContactsCarriersFoldsMovesAndGoesWhenThePhoneIsIdle() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View belt = startBelt();

        // The SIM's buyer name is shown in upper case, while the contact's buyer name is shown as
        // given.
        assertEquals("CLARO", ((TextView) belt.findViewById(R.id.sim_info_operator)).getText().toString());
        assertEquals("TIM", ((TextView) belt.findViewById(R.id.contact_info_operator)).getText().toString());
        assertEquals(R.drawable.ic_sim_02,
                shadowOf(((ImageView) belt.findViewById(R.id.slot_sim_info)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_arrow_outgoing,
                shadowOf(((ImageView) belt.findViewById(R.id.call_arrow)).getDrawable()).getCreatedFromResId());

        // A tap folds it, another unfolds it.
        View button = belt.findViewById(R.id.information_belt_button);
        View buttonContainer = belt.findViewById(R.id.information_belt_button_container);
        touch(button, MotionEvent.ACTION_DOWN, 100);
        touch(button, MotionEvent.ACTION_UP, 100);
        // After one tap the container background is not a ColorDrawable, and after a second tap it
        // is again.
        assertFalse(buttonContainer.getBackground() instanceof ColorDrawable);
        touch(button, MotionEvent.ACTION_DOWN, 100);
        touch(button, MotionEvent.ACTION_UP, 100);
        assertTrue(buttonContainer.getBackground() instanceof ColorDrawable);

        // A drag moves it, kept within the top margin.
        int top = (int) app.getResources().getDimension(R.dimen.information_belt_margin_top);
        // Pressing at y 500 and then moving to y -5000 would put the belt far above the screen;
        // instead its y is expected to stop at the top-margin dimension.
        touch(button, MotionEvent.ACTION_DOWN, 500);
        touch(button, MotionEvent.ACTION_MOVE, -5000);
        assertEquals(top, ((WindowManager.LayoutParams) belt.getLayoutParams()).y);
        touch(button, MotionEvent.ACTION_UP, -5000);

        // An idle phone state should remove the belt's view and stop the service.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AppHost.settle();
        assertTrue(views().isEmpty());
        assertNull(AppHost.runningService(CallBarPopupService.class));
    }

    @Test
    public void foldsItselfAfterTenSeconds() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View belt = startBelt();
        View buttonContainer = belt.findViewById(R.id.information_belt_button_container);
        // After 9 seconds of looper time and one loop tick the background is still null, and one
        // more second makes it non-null, so the belt folds between 9 and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        tick();
        assertNull(buttonContainer.getBackground());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tick();
        assertTrue(buttonContainer.getBackground() != null);
    }

    @Test
    public void withoutTheOverlayPermissionItAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // startBelt returns null here because no view was added without the permission.
        assertNull(startBelt());
        assertEquals(app.getString(R.string.enable_information_belt_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondCallIsShownOnTheSameBeltAndGoesWhenThePhoneIsIdle() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startBelt();
        // A second start with the other slot, the other direction and the other carrier should
        // update the existing window's text without adding a second window.
        app.startService(new Intent(app, CallBarPopupService.class)
                .putExtra(CallBarPopupService.SUBSCRIPTION, 0)
                .putExtra(CallBarPopupService.SIM_BUYER_NAME, "TIM")
                .putExtra(CallBarPopupService.INCOMING_OUTGOING_CALL, true)
                .putExtra(CallBarPopupService.CONTACT_BUYER_NAME, "Claro")
                .putExtra(CallBarPopupService.CONTACT_BUYER_COLOR, R.drawable.list_sim_color_tag_02));
        AppHost.settle();
        assertEquals(1, views().size());
        assertEquals("TIM", ((TextView) views().get(0).findViewById(R.id.sim_info_operator)).getText().toString());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AppHost.settle();
        assertTrue(views().isEmpty());
    }
}
