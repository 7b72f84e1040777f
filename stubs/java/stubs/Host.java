/*
 * Stand-in for the part of the Android host that Robolectric leaves out: the activity stack. It
 * launches each activity the app starts, runs the main looper on simulated time, waits for the
 * app's AsyncTasks, and hands a finished activity's result to the activity that started it for a
 * result. describe() prints what the top screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class Host {

    private static final long STEP_MS = 50;
    private static final int QUIET_STEPS = 40;
    private static final int MAX_STEPS = 4000;

    private static final class Entry {
        ActivityController<? extends Activity> controller;
        int requestCode;
    }

    private final Deque<Entry> stack = new ArrayDeque<Entry>();
    private final AtomicInteger background = new AtomicInteger();
    private int resultCode;
    private Intent resultData;

    /** The app's AsyncTasks run on threads of their own, counted until each one ends. */
    public Host() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            background.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    background.decrementAndGet();
                }
            }, "AsyncTask").start();
        });
    }

    /** Starts an activity as a launcher or a caller app would, and runs until the app is idle. */
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        push(activity, intent, -1);
        settle();
        return activity.cast(top());
    }

    /** The activity in front, or null once the last one has finished. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The result the last finished activity set. */
    public int resultCode() {
        return resultCode;
    }

    public Intent resultData() {
        return resultData;
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Runs until nothing has happened for two simulated seconds. */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < MAX_STEPS && quiet < QUIET_STEPS; i++) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Runs until the condition holds, for at most the given real time; true if it held. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            sleep(10);
        }
        return true;
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
        boolean busy = false;
        while (background.get() > 0) {
            busy = true;
            sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (stack.isEmpty()) {
            return busy;
        }
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            push(activityClass(started.intent), started.intent, started.requestCode);
            return true;
        }
        if (top().isFinishing()) {
            Entry done = stack.pop();
            Activity finished = done.controller.get();
            resultCode = shadowOf(finished).getResultCode();
            resultData = shadowOf(finished).getResultIntent();
            done.controller.pause();
            if (!stack.isEmpty()) {
                if (done.requestCode >= 0) {
                    shadowOf(top()).callOnActivityResult(done.requestCode, resultCode, resultData);
                }
                stack.peek().controller.restart().resume();
            }
            done.controller.stop().destroy();
            return true;
        }
        return busy;
    }

    private void push(Class<? extends Activity> activity, Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        Entry e = new Entry();
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(activity, intent);
        stack.push(e);
        e.controller.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The top screen as text: title, each shown text, list rows, images, then the last toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            sb.append("(no activity; result ").append(resultCode).append(")\n");
        } else {
            CharSequence title = a instanceof SherlockActivity
                    ? ((SherlockActivity) a).getSupportActionBar().getTitle() : a.getTitle();
            sb.append("== ").append(a.getClass().getSimpleName()).append(": ").append(title).append('\n');
            describe(a.getWindow().getDecorView(), "  ", sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void describe(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                sb.append(indent).append("row ").append(i + 1).append(":\n");
                describe(list.getAdapter().getView(i, null, list), indent + "  ", sb);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent, sb);
            }
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof EditText ? "field" : v instanceof android.widget.Button ? "button" : "text";
            if (t.getText().length() > 0 || v instanceof EditText) {
                sb.append(indent).append(kind).append(": ").append(t.getText());
                if (t.getText().length() == 0 && t.getHint() != null) {
                    sb.append("(").append(t.getHint()).append(")");
                }
                sb.append(t.isEnabled() ? "" : " [disabled]").append('\n');
            }
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            if (res != 0) {
                sb.append(indent).append("image: ").append(v.getResources().getResourceEntryName(res)).append('\n');
            }
        }
    }
}
