package com.lge.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.ad.manager.core.AdConfig;
import com.lge.ad.manager.core.AdManager;
import com.lge.ad.manager.view.BannerView;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.rest.RestController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CarrierServer;
import standin.ContactsFiller;
import standin.ContactsProvider;
import standin.StoreServer;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part, for tests and the start: the contacts and carrier server stand-ins, the
 * permissions a user grants, running the services and activities the app starts, and reading
 * what the screen shows.
 */
public final class AppHost {

    /** The serials (ICC ids) of the SIMs in slots 0 and 1. */
    public static final String[] SIM_SERIALS = { "8955020000000000001", "8955050000000000002" };

    /**
     * Set by start and cleared by stop.
     */
    public static CarrierServer server;
    public static StoreServer store;
    /**
     * Services the app started and has not stopped, keyed by class name. Intent services never
     * enter this map.
     */
    private static final Map<String, ServiceController<?>> runningServices = new HashMap<>();
    private static final Map<Activity, ActivityController<?>> activities = new HashMap<>();
    /**
     * Threads started for AsyncTasks since settle() last took them. They are added from any
     * thread, so the list is used only under its own lock.
     */
    private static final List<Thread> backgroundTasks = new ArrayList<>();

    private AppHost() {
    }

    /**
     * Sets the phone's SIMs (two slots, TIM in slot 0 with line number +55 11 98765-0000 and Claro
     * in slot 1, serials SIM_SERIALS; the system property sim replaces the slots' MCC+MNC list), registers the contacts
     * stand-in (filled from the CSV when one is named), starts the carrier server and the store's
     * servers, points the app at them (trusting the store's certificate), and grants the app's permissions. Background tasks run on their own threads;
     * settle() waits for them.
     */
    public static Application start(String contactsCsv) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Spinners tell their listener of a new selection on layout, as on the phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowSystemProperties.override("gsm.sim.operator.numeric", System.getProperty("sim", "72402,72405"));
        shadowOf(TelephonyManager.getDefault()).setPhoneCount(2);
        SimShadow.setLine1Number(0, "+5511987650000");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId(SIM_SERIALS[0]).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setIccId(SIM_SERIALS[1]).buildSubscriptionInfo());
        // The app's static state outlives one run in the same JVM. It is reset here so each start
        // begins like a fresh process.
        ReflectionHelpers.setStaticField(SIMReader.class, "preferences", null);
        ReflectionHelpers.setStaticField(SmartCallDataCache.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartCallDataCache.class, "count", 0);
        runningServices.clear();
        activities.clear();
        // AsyncTasks run on real threads, so their work happens alongside the main looper as on
        // the phone. Each thread is recorded for settle() and made a daemon, so an unfinished task
        // does not keep the JVM alive.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            synchronized (backgroundTasks) {
                backgroundTasks.add(thread);
            }
            thread.start();
        });
        // Registered before the CSV is loaded, because the load writes through the resolver into
        // this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        if (contactsCsv != null) {
            ContactsFiller.loadCsv(app.getContentResolver(), contactsCsv);
        }
        server = new CarrierServer("stubs/standin");
        System.setProperty(RestController.SERVER_URL_PROPERTY, server.getBaseUrl());
        try {
            store = new StoreServer("stubs/standin");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Every HTTPS connection opened afterwards uses the store's SSL context, which accepts the
        // store's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(store.getSslContext().getSocketFactory());
        System.setProperty("admanager.config.url", store.getConfigUrl());
        System.setProperty("store.url", store.getStorePageUrl());
        // The ad manager keeps banners and config in statics. Clearing them makes this run fetch
        // its config from the store's URL.
        ReflectionHelpers.setField(AdManager.getInstance(), "mBanners", null);
        ReflectionHelpers.setStaticField(AdManager.class, "sAdConfig", ReflectionHelpers.callConstructor(AdConfig.class));
        ReflectionHelpers.setStaticField(BannerView.class, "sInstance", null);
        shadowOf(app).grantPermissions(MainActivity.SMARTCALL_PERMISSIONS);
        return app;
    }

    public static void stop() {
        // Calling stop again does nothing, as both fields are null after the first call.
        if (server != null) {
            server.stop();
            server = null;
        }
        if (store != null) {
            store.stop();
            store = null;
        }
    }

    /**
     * Runs what the phone would: services the app started or stopped and the main thread's work,
     * including what it posted to run within a second, until nothing is left.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 200 rounds, so work that keeps posting more work ends the loop instead of
        // hanging it.
        for (int i = 0; i < 200; i++) {
            looper.idle();
            // A finished task may have posted its result to the main thread, so the round starts
            // over.
            if (backgroundTaskFinished()) {
                continue;
            }
            // Stops are handled before starts: first a stopService from the app, then a service
            // that stopped itself.
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                stopService(stopped.getComponent().getClassName());
                continue;
            }
            String selfStopped = null;
            for (Map.Entry<String, ServiceController<?>> running : runningServices.entrySet()) {
                if (shadowOf(running.getValue().get()).isStoppedBySelf()) {
                    // When several services stopped themselves, the last one found is handled this
                    // round and the others in later rounds.
                    selfStopped = running.getKey();
                }
            }
            if (selfStopped != null) {
                stopService(selfStopped);
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            // The delay from now to the next scheduled main-thread task; a scheduled time of 0
            // means nothing is scheduled.
            long next = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (started != null) {
                runService(started);
            } else if (!looper.isIdle()) {
                continue;
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0 && next <= 1000) {
                looper.idleFor(Duration.ofMillis(next));
            } else {
                return;
            }
        }
    }

    /**
     * Waits for the background tasks started so far; true when one of them finished. A task still
     * running after five seconds is one that runs as long as its service and is no longer waited
     * for.
     */
    private static boolean backgroundTaskFinished() {
        List<Thread> waited;
        synchronized (backgroundTasks) {
            waited = new ArrayList<>(backgroundTasks);
            backgroundTasks.clear();
        }
        for (Thread task : waited) {
            try {
                // Each thread is waited for up to 5 s, so n long-running tasks can cost up to 5n
                // s.
                task.join(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A thread still alive is not put back in the list, so it is waited for only once.
        return !waited.isEmpty() && waited.stream().anyMatch(task -> !task.isAlive());
    }

    private static void stopService(String name) {
        ServiceController<?> controller = runningServices.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // An intent service is created, handles the intent and is destroyed at once, and is never
        // kept. Any other service is created once, and each later intent reaches it through
        // startCommand.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                    .create().handleIntent().destroy();
        } else if (runningServices.containsKey(name)) {
            runningServices.get(name).withIntent(intent).startCommand(0, 1);
        } else {
            runningServices.put(name, Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        }
    }

    public static Service runningService(Class<? extends Service> cls) {
        ServiceController<?> controller = runningServices.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    /**
     * Starts an activity as the system does: an activity that finishes in onCreate goes no
     * further.
     */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // An activity that finished in onCreate is destroyed and not recorded, but it is still
        // returned.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
            activities.put(controller.get(), controller);
        }
        // Settling before returning lets the activity's posted work and started services run
        // first.
        settle();
        return controller.get();
    }

    /**
     * Follows the activity started last, by an activity or by the application; null when none.
     * The activity left goes to the background, or away when it finished.
     */
    @SuppressWarnings("unchecked")
    public static Activity followStartedActivity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Only activities of the app's own package are followed. An intent with no component or
        // for another package gives null.
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(from.getPackageName())) {
            return null;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<?> left = activities.get(from);
        if (left != null) {
            // The activity left is paused and stopped before the next one is launched.
            left.pause().stop();
            if (from.isFinishing()) {
                // Only a finishing activity is destroyed and forgotten; otherwise it stays
                // recorded and can be followed from again.
                activities.remove(from).destroy();
            }
        }
        return launch(cls, next);
    }

    /**
     * The dialogs showing over the activity, the top one last.
     */
    public static List<Dialog> shownDialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // Wrappers such as themed contexts are unwrapped down to the activity, so a dialog
            // built on one still counts as the activity's.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // The shadow also lists dismissed dialogs, so isShowing keeps only those on screen.
            if (dialog.isShowing() && owner == activity) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /**
     * The texts the screen shows: the visible text views of the activity's window, then of the
     * dialogs on top of it, one per line.
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : shownDialogs(activity)) {
            text.append("-- dialog --\n");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and edit fields extend TextView, so their texts are collected too. Empty
            // texts are skipped.
            CharSequence value = ((TextView) view).getText();
            if (value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
