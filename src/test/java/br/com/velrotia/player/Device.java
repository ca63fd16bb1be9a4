/*
 * Plays both the device and the person using it in Robolectric tests. boot() resets process-wide
 * state and launch() builds a MainActivity. Everything else reads or acts on whichever window is
 * on top. Each action finds its target by visible text, hint or content description, clicks or
 * touches it, and then idles the main looper so the app's reaction has run before the next check.
 * until() is the one helper that also waits in real time, because worker threads answer outside
 * the looper.
 */
package br.com.velrotia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.AndroidKeyStoreStandIn;

/** What a device has and a person does: the keystore, the boot count, a launch, reading and tapping the screen. */
final class Device {
    private Device() {}

    /** A fresh device and process: the keystore, the boot count, no process-wide catalog or downloads. */
    static void boot() {
        AndroidKeyStoreStandIn.install();
        // Static fields outlive a single test, so a catalog or download job left by an earlier
        // test would otherwise still be seen.
        MainActivity.processCatalog = null;
        OfflineDownloadService.jobs.clear();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    }

    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the condition holds, letting worker threads answer in between;
     * the clock moves 10 ms a round, so the app's short delays (a rescheduled sync) still come due.
     */
    static void until(String what, BooleanSupplier condition) {
        // The wait is capped at 20 seconds of real time. The 15 ms real sleep at the end of each
        // round gives background threads time to post their answers.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View top(Activity activity) {
        // A showing dialog covers the activity, so reads and taps go to the dialog's window. The
        // latest dialog is ignored once it has been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static List<TextView> views(View root) {
        ArrayList<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only text a
        // person could see is counted.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static List<String> texts(Activity activity) {
        ArrayList<String> out = new ArrayList<>();
        for (TextView view : views(top(activity))) {
            String text = view.getText().toString();
            // An empty EditText is reported by its hint, which is how the login fields are found
            // before anything is typed.
            if (!text.isEmpty()) out.add(text);
            else if (view instanceof EditText && view.getHint() != null) out.add(view.getHint().toString());
        }
        return out;
    }

    static boolean shows(Activity activity, String text) {
        // This is a substring match, so a label inside a longer line counts; find() needs an exact
        // match.
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    static TextView find(Activity activity, String text) {
        for (TextView view : views(top(activity))) {
            if (text.equals(view.getText().toString())) return view;
            if (view instanceof EditText && view.getHint() != null && text.equals(view.getHint().toString())) return view;
        }
        // The failure message lists every visible text to show what was on screen instead.
        throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
    }

    /** Types the e-mail and password into the login form and taps "Entrar". */
    static void signIn(Activity activity, String email, String password) {
        ((EditText) find(activity, "Seu e-mail")).setText(email);
        ((EditText) find(activity, "Sua senha")).setText(password);
        tap(activity, "Entrar");
    }

    /** Chooses the row with this text in the list of the dialog on top (the app's pickers). */
    static void choose(Activity activity, String text) {
        ListView list = null;
        // all() also walks hidden views; if several lists exist, the last one in tree order is
        // used.
        for (View view : all(top(activity))) if (view instanceof ListView) list = (ListView) view;
        if (list == null) throw new AssertionError("no list on screen: " + texts(activity));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no row \"" + text + "\"");
    }

    static List<View> all(View root) {
        ArrayList<View> out = new ArrayList<>();
        out.add(root);
        // Unlike views(), this walk ignores visibility and returns every view, the root first.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static void tap(Activity activity, String text) {
        View view = find(activity, text);
        // Climbs from the text to the first ancestor with a click listener. If a list is met
        // first, the row is clicked through the list, because a row's tap reaches the app through
        // the list's item listener rather than through the row itself.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on the tile showing this text, in a rail or in a grid. */
    static void longPress(Activity activity, String text) {
        View view = find(activity, text);
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
                break;
            }
            // Outside lists, the climb ends at the first long-clickable view that handles the
            // press.
            if (view.isLongClickable() && view.performLongClick()) break;
            view = parent;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view described by this label (the bottom bar's cells, the cast button). */
    static void nav(Activity activity, String label) {
        for (View view : all(top(activity)))
            if (label.equals(String.valueOf(view.getContentDescription())) && view.hasOnClickListeners()) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no " + label + " cell");
    }

    /** Taps the player's picture taps times at this fraction of its width (one tap shows the controls, two skip). */
    static void touchPlayer(MainActivity app, float across, int taps) {
        // The second child of pipOverlay is the picture area; taps land at the given fraction of
        // its width and at half its height.
        View space = ((ViewGroup) app.pipOverlay).getChildAt(1);
        float x = space.getWidth() * across, y = space.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            // Each tap is a down followed 50 ms later by an up at the same point. The 100 ms
            // advance between taps and the final 400 ms let the app's tap handling settle before
            // the caller checks.
            space.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            space.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            wait(100);
            now = android.os.SystemClock.uptimeMillis();
        }
        wait(400);
    }

    /** Lets the app's own delays (debounce, deferred rails) run. */
    static void wait(int millis) {
        // Only the fake clock moves here; no real time passes, so worker threads get no extra
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
