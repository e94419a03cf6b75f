/*
 * A test helper that keeps its own stack of Robolectric ActivityControllers as the app's back
 * stack. Each action ends in settle(), which idles the main looper in 20 ms steps. Through
 * follow(), settle() runs started IntentServices, pushes the next started activity and pops
 * finished ones, resuming the one beneath. find() and screen() walk the view trees of the top
 * activity and of any showing dialog, so checks read what a user would see. until() and waitFor()
 * repeat settle() to give background threads time.
 */
package com.qkeeper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app under Robolectric as a user would: starts screens, follows the activities they start, clicks, types, and reads the screen. */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Dialog seenDialog;

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public AppDriver start(Class<? extends Activity> cls, Intent intent) {
        // The screen below is paused and stopped, as when another covers it; follow() resumes it
        // when the new one finishes.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        // setup() runs create, start, postCreate, resume and visible.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // The recursive settle lets the new screen's first work, and any screen it starts at once,
        // happen before this returns.
        settle(300);
        return this;
    }

    /** runs the main looper for ms milliseconds, letting background threads answer, and follows started or finished screens */
    public void settle(long ms) {
        // Wall-clock time, because background threads run for real; even ms 0 makes one pass, and
        // a final idle catches work that arrived during the last sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** lets the app run until the condition holds, at most ms */
    public boolean until(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the first settle, so a condition that is already true
        // returns at once without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(100);
        }
        return true;
    }

    /** waits until the screen shows text, at most ms */
    public boolean waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Unlike until(), this settles before the first check, and ms 0 returns false without
        // looking.
        while (System.currentTimeMillis() < end) {
            settle(100);
            if (screen().contains(text)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        // started IntentServices do their work, as on a phone (other services are only recorded: their processes don't exist here)
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<?> c = Class.forName(s.getComponent().getClassName());
                if (android.app.IntentService.class.isAssignableFrom(c))
                    Robolectric.buildIntentService((Class<? extends android.app.IntentService>) c, s).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Application-level starts are taken first, then each activity's from the top down; only
        // one new screen is followed per call, and the rest wait for later passes.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = stack.size() - 1; next == null && i >= 0; i--) next = shadowOf(stack.get(i).get()).getNextStartedActivity();
        // An intent with no component is already taken off the queue, so it is dropped without
        // starting anything.
        if (next != null && next.getComponent() != null) {
            try {
                start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Pops every finishing screen from the top but keeps the bottom one. E.g. with A, B, C
        // where B and C are finishing, C is paused, stopped and destroyed; B, never resumed, is
        // only destroyed; A is restarted and resumed.
        boolean topResumed = true;
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            if (topResumed) top.pause().stop();
            top.destroy();
            topResumed = !current().isFinishing();
            if (topResumed) stack.get(stack.size() - 1).restart().start().resume();
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing dialog counts.
        return d != null && d.isShowing() ? d : null;
    }

    private List<View> roots() {
        List<View> r = new ArrayList<>();
        // The dialog comes first, so searches prefer it over the screen behind.
        if (dialog() != null) r.add(dialog().getWindow().getDecorView());
        if (current() != null) r.add(current().getWindow().getDecorView());
        return r;
    }

    /** the view whose text or id name is what; dialogs first, clickable views (a button, not a title) first */
    public View find(String what) {
        // Pass 0 accepts only clickable text views and pass 1 any; ids match in both, so "OK"
        // finds an OK button before a title that also reads OK.
        for (int pass = 0; pass < 2; pass++) {
            for (View root : roots()) {
                View v = find(root, what, pass == 0);
                if (v != null) return v;
            }
        }
        throw new AssertionError("no view '" + what + "' on screen:\n" + screen());
    }

    private View find(View v, String what, boolean clickable) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Views without an id (View.NO_ID is -1) are never matched by id name.
        if (v.getId() > 0 && what.equals(idName(v))) return v;
        // The empty string matches the first visible EditText in tree order.
        if (what.isEmpty() && v instanceof EditText) return v; // "": the first text field (one without an id in a dialog)
        if (v instanceof TextView && (!clickable || v.isClickable()) && what.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), what, clickable);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            // An id with no resource entry makes getResourceEntryName throw and counts as no name.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** clicks the view with that text or id, or the list item holding it */
    public AppDriver click(String what) {
        View v = find(what);
        // Walks up from the match; if a row of an AdapterView is reached before any clickable
        // view, the row gets an item click at its position, as a tap on a list entry would.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) break;
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                settle(300);
                return this;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(300);
        return this;
    }

    public AppDriver longClick(String what) {
        View v = find(what);
        while (!(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            // The list's long-click listener gets the row and its position, as the platform would
            // deliver them.
            if (list.getOnItemLongClickListener() != null)
                list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
            else v.performLongClick(); // rows with their own long-click listener
        } else {
            // Outside any list, the matched view itself gets the long click, not a clickable
            // parent.
            find(what).performLongClick();
        }
        settle(300);
        return this;
    }

    /** pulls the list with that id down by a finger's drag from its top */
    public AppDriver pull(String id) {
        View v = find(id);
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y 0, a move to y 300 and an up at y 300, all at x 10 and with the same time
        // stamp, sent straight to the view.
        for (int[] e : new int[][] {{android.view.MotionEvent.ACTION_DOWN, 0}, {android.view.MotionEvent.ACTION_MOVE, 300}, {android.view.MotionEvent.ACTION_UP, 300}})
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        settle(300);
        return this;
    }

    /**
     * setText fires the field's text watchers, but no settle follows, so work they post waits for
     * the next action.
     */
    public AppDriver type(String id, String text) {
        ((EditText) find(id)).setText(text);
        return this;
    }

    public AppDriver back() {
        // A showing dialog is dismissed, not cancelled, so its cancel listener does not run;
        // otherwise the top activity handles back, and follow() pops it if it finishes.
        if (dialog() != null) dialog().dismiss(); else current().onBackPressed();
        settle(300);
        return this;
    }

    /** what the screen shows: the texts of the visible views, a dialog over it, and the last toast */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (current() != null) sb.append("[").append(current().getClass().getSimpleName()).append("]\n");
        for (View root : roots()) {
            // The activity's window is the last root, so any root before it is a dialog; roots()
            // is rebuilt on each check.
            if (root != roots().get(roots().size() - 1)) sb.append("(dialog)\n");
            dump(root, sb);
        }
        // The latest toast of the test is listed however long ago it was shown.
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty labels are skipped but text fields always appear, e.g. an empty field with id
            // name user prints as [user: ]; checkable views add (on) or (off).
            if (t.length() > 0 || v instanceof EditText) {
                sb.append(v instanceof EditText ? "[" + idName(v) + ": " + t + "]" : t);
                if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " (on)" : " (off)");
                sb.append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
