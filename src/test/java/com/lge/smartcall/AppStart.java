/*
 * Runs the app under Robolectric from its manifest launcher, plays a scripted list of user steps
 * and prints the text of each screen, ending with a PNG of the last screen. run starts AppHost
 * with a contacts file and turns the launch intent's class name into an activity. After each step
 * it settles pending work, moves on to any activity the app started, and prints. follow and print
 * share the static otherApp field: follow stores a line for an intent it could not follow, and
 * print writes that line out once and clears it. print also keeps the toast count already seen, so
 * a toast is reported only after the step that showed it.
 */
package com.lge.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric from the manifest's launcher and prints what each screen
 * shows; not part of the test run (see README). System properties: contacts (CSV for the contacts
 * stand-in), sim (the SIMs' MCC+MNC list, see AppHost), steps (what the user does, ';'-separated: tap:id,
 * type:id=text, menu:id, pull) and screenshot (PNG of the last screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void run() throws Exception {
        // The contacts file can be set with the contacts system property; without it the CSV under
        // stubs is used.
        AppHost.start(System.getProperty("contacts", "stubs/standin/contacts.csv"));

        // The launcher entry is resolved from the package manager, and its component class is
        // loaded by name, which is why the cast below is unchecked.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Activity activity = AppHost.launch(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        // An activity started while the launcher was being created is followed before the first
        // print, so "start" shows the screen the user lands on.
        activity = follow(activity);
        print(activity, "start");

        String steps = System.getProperty("steps", "");
        // An empty property splits into one empty entry, and doubled semicolons give empty entries
        // between them; the check below skips all of these.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            act(activity, step.trim());
            // Settling after each action lets posted work finish before the started activity is
            // looked for and the screen is read.
            AppHost.settle();
            activity = follow(activity);
            print(activity, step.trim());
        }
        screenshot(activity, System.getProperty("screenshot", "target/screen.png"));
    }

    /**
     * Goes on to the activities the app started; one of another app (a call) is only printed.
     */
    private static Activity follow(Activity activity) {
        while (true) {
            // The intent is only peeked at, not consumed. The activity's own started intents are
            // checked first and the application's second, because an activity can also be started
            // from a non-activity context.
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started == null) {
                started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            }
            Activity next = AppHost.followStartedActivity(activity);
            // A null return means no activity could be followed. An intent that was still seen at
            // that point is written as one line with its action, its data and, when present, its
            // "slot" extra; the -1 default is never used, because hasExtra is checked first.
            if (next == null) {
                if (started != null) {
                    otherApp = "-- starts " + started.getAction() + " " + started.getData()
                            + (started.hasExtra("slot") ? " slot " + started.getIntExtra("slot", -1) : "");
                }
                return activity;
            }
            activity = next;
        }
    }

    private static void act(Activity activity, String step) {
        // The verb is the text before the first ':', or the whole step when there is none, which
        // is how a bare "pull" works.
        String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        // Math.min keeps the start index in range when there is no colon: for "pull",
        // verb.length() + 1 is 5 but the step's length is 4, so arg is "".
        String arg = step.substring(Math.min(step.length(), verb.length() + 1));
        switch (verb) {
            case "tap":
                // find returns null when no visible view has that id, so a wrong name fails here
                // with a NullPointerException.
                find(activity, arg).performClick();
                break;
            case "type":
                // With a limit of 2, only the first '=' separates the id from the text:
                // "type:search_text=a=b" sets the text "a=b". A step without '=' has no parts[1]
                // and throws.
                String[] parts = arg.split("=", 2);
                ((TextView) find(activity, parts[0])).setText(parts[1]);
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, arg));
                break;
            case "pull":
                // The touches drag 390 px down the contacts list, from y 10 to y 400 over 200 ms,
                // with one move between down and up.
                View list = find(activity, "contacts_list");
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 10, 400, 0));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static int id(Activity activity, String name) {
        // getIdentifier returns 0 for a name that has no id resource.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The first view shown with that id, in the dialogs on top, then in the activity. */
    private static View find(Activity activity, String name) {
        // Dialogs are searched before the activity, so a view in a dialog on top wins over a view
        // with the same id underneath it.
        for (Dialog dialog : AppHost.shownDialogs(activity)) {
            View view = find(dialog.getWindow().getDecorView(), id(activity, name));
            if (view != null) {
                return view;
            }
        }
        return find(activity.getWindow().getDecorView(), id(activity, name));
    }

    /**
     * Depth-first and in child order. A view that is not VISIBLE ends the search of its whole
     * subtree, so views that are hidden, or inside a hidden parent, never match.
     */
    private static View find(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The number of toasts already reported by print.
     */
    private static int toasts = 0;
    private static String otherApp = null;

    /**
     * The header line shows the step, the activity's simple class name and "(finished)" when the
     * activity is finishing.
     */
    private static void print(Activity activity, String step) {
        System.out.println("== " + step + " -> " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + " ==");
        System.out.print(AppHost.screenText(activity));
        if (otherApp != null) {
            System.out.println(otherApp);
            otherApp = null;
        }
        // Only the latest toast's text is printed, even when one step showed several.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Each shown dialog's decor is drawn over the activity from the canvas origin, in the
        // order shownDialogs returns them.
        for (Dialog dialog : AppHost.shownDialogs(activity)) {
            dialog.getWindow().getDecorView().draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
