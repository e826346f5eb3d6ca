package com.ralnetro.icpooch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Android plays on a phone: it starts the activities and services that
 * the app starts, hands results back, runs the main looper, and shows and works the screen.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int toastsSeen = 0;
    private final List<Runnable> waitHooks = new ArrayList<>();

    /** Has the host run this, the phone's hardware, while time passes. */
    public void onWait(Runnable hook) {
        waitHooks.add(hook);
    }

    /** Launches the launcher activity, as tapping the app's icon does. */
    public Host launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launchActivity(launcher);
        return settle();
    }

    /** Runs the app until it has nothing left to do now: looper tasks, started components, results. */
    @SuppressWarnings("unchecked")
    public Host settle() {
        for (int round = 0; round < 100; round++) {
            boolean changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(componentClass(intent));
                if (controller != null) controller.destroy();
                changed = true;
            }
            // the screens that the app started come up before its services' work ends, as on a phone
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                launchActivity(intent);
                changed = true;
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    finishActivity(stack.remove(i), wasTop);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        return this;
    }

    /** Lets time pass: background threads run, and the main looper's clock moves with them. */
    public Host waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            for (Runnable hook : waitHooks) hook.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        return settle();
    }

    /** Waits, up to the timeout, until the condition holds. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitFor(50);
        }
        return true;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    private void startService(Intent intent) {
        Class<?> cls = componentClass(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void launchActivity(Intent intent) {
        Activity caller = top();
        if (caller != null) stack.get(stack.size() - 1).pause();
        Class<?> cls = intent.getComponent() == null ? PhoneScreen.class : componentClass(intent);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        stack.add(controller);
        controller.setup();
        if (caller != null) {
            callers.put(controller.get(), caller);
            requests.put(controller.get(), intent);
        }
    }

    private void finishActivity(ActivityController<? extends Activity> controller, boolean wasTop) {
        Activity finished = controller.get();
        controller.pause().stop().destroy();
        Activity caller = callers.remove(finished);
        Intent request = requests.remove(finished);
        if (caller != null && !caller.isFinishing() && !caller.isDestroyed()) {
            try {
                shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // the caller started it with startActivity: no result to hand back
            }
        }
        if (!stack.isEmpty() && wasTop) {
            stack.get(stack.size() - 1).resume();
        }
    }

    /**
     * The back key as a phone's Activity takes it: it pops the fragment back stack, or else finishes;
     * and up, to the screen below.
     */
    @Implements(Activity.class)
    public static class BackKey extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            FragmentManager fragments = activity.getFragmentManager();
            if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
            activity.finish();
        }

        /** Up to the screen below, as a phone takes it: this screen ends, with its result. */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            activity.finish();
            return true;
        }
    }

    /** A screen of the phone's own, such as its display settings, that the app opens: back returns to the app. */
    public static class PhoneScreen extends Activity {
        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            setTitle(getIntent().getAction());
        }
    }

    /** Ends every activity and service, as the system does when the app's process ends. */
    public void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Class<?> componentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the screen ----

    /**
     * The dialog in front, if one shows: the newest of the top activity's, or of no activity's.
     * A phone removes an activity's windows when it ends, and covers them while another is on top.
     */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Activity top = top();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (owner == top || !(owner instanceof Activity))) return dialog;
        }
        return null;
    }

    /**
     * A view on the screen, shown or hidden, by its id name or by its text, the dialog's first;
     * "-" names the first field, such as a dialog's only one.
     */
    public View find(String name) {
        List<View> views = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views, true);
        if (top() != null) collect(top().getWindow().getDecorView(), views, true);
        for (View v : views) {
            if (name.equals("-") && v instanceof EditText) return v;
        }
        for (View v : views) {
            if (name.equals(idName(v))) return v;
        }
        for (View v : views) {
            if (v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        }
        throw new IllegalArgumentException("No view on screen named " + name);
    }

    public Host tap(String name) {
        View v = find(name);
        if (!v.isShown() || !v.isEnabled()) throw new IllegalStateException(name + " is hidden or disabled");
        // a touch goes to the clickable view that holds it, such as the action bar's home view
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return settle();
    }

    public Host type(String name, String text) {
        ((EditText) find(name)).setText(text);
        return settle();
    }

    /**
     * Chooses an item as a phone's spinner list does: the spinner lays the choice out and calls its
     * listener once (Robolectric's setSelection(int) calls it at once, and the layout again).
     */
    public Host select(String name, String item) {
        AbsSpinner list = (AbsSpinner) find(name);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                list.setSelection(i, false);
                return settle();
            }
        }
        throw new IllegalArgumentException(name + " has no item " + item);
    }

    public Host back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        return settle();
    }

    /** The toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = toastsSeen; i < shown.size(); i++) {
            texts.add(textOf(shown.get(i)));
        }
        toastsSeen = shown.size();
        return texts;
    }

    static String textOf(Toast toast) {
        try {
            java.lang.reflect.Field text = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadowOf(toast)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as text: the activity, then each visible text, field and button by id name. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity)" : top instanceof PhoneScreen
                ? "(phone) " + top.getIntent().getAction() : top.getClass().getSimpleName()).append(" ==\n");
        if (top != null && (top.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            out.append("  (the screen is kept on)\n");
        }
        List<View> views = new ArrayList<>();
        collect(top == null ? null : top.getWindow().getDecorView(), views, false);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog --\n");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (title != null) out.append("  title: ").append(title).append('\n');
                if (message != null) out.append("  message: ").append(message).append('\n');
            }
            views.clear();
            collect(dialog.getWindow().getDecorView(), views, false);
        }
        for (View v : views) {
            String line = describe(v);
            if (line != null) out.append("  ").append(line).append('\n');
        }
        for (String toast : newToasts()) out.append("  toast: ").append(toast).append('\n');
        return out.toString();
    }

    private static void collect(View v, List<View> into, boolean hiddenToo) {
        if (v == null || (!hiddenToo && (v.getVisibility() != View.VISIBLE || offScreen(v)))) return;
        into.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into, hiddenToo);
        }
    }

    /** Laid out, but outside the window: a pager's other pages. */
    private static boolean offScreen(View v) {
        return v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static String describe(View v) {
        String id = idName(v);
        String kind = v.getClass().getSimpleName();
        String state = v.isEnabled() ? "" : " (disabled)";
        if (v instanceof AdapterView) {
            Object selected = ((AdapterView<?>) v).getSelectedItem();
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            StringBuilder items = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                items.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
            }
            return kind + " " + id + ": [" + items + "] selected: " + selected;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String error = e.getError() == null ? "" : "  error: " + e.getError();
            return "field " + id + ": \"" + e.getText() + "\" (hint: " + e.getHint() + ")" + error;
        }
        if (v instanceof Checkable && v instanceof TextView) {
            return "checkbox " + id + ": " + ((TextView) v).getText() + (((Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof android.widget.Button) {
            return "button " + id + ": " + ((TextView) v).getText() + state;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            return text.length() == 0 ? null : "text " + id + ": " + text;
        }
        if (v instanceof com.elviria.sdk.api.ui.VideoPanel) {
            Bitmap frame = ((com.elviria.sdk.api.ui.VideoPanel) v).getFrame();
            return kind + " " + id + (frame == null ? ": no video" : ": video " + frame.getWidth() + "x" + frame.getHeight());
        }
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
            int icon = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
            return kind + " " + id + (icon > 0 ? ": " + v.getResources().getResourceEntryName(icon) : "") + state;
        }
        if (v.getId() != View.NO_ID && id.indexOf(':') < 0 && !(v instanceof ViewGroup && !v.isClickable())) {
            return kind + " " + id + state;
        }
        return null;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID) return "-";
        try {
            String name = v.getResources().getResourceName(v.getId());
            return name.startsWith(v.getContext().getPackageName() + ":") ? name.substring(name.indexOf('/') + 1) : name;
        } catch (RuntimeException e) {
            return "#" + v.getId();
        }
    }

    /** Draws the screen into a PNG file; with no activity, the screen is empty. */
    public void savePng(String path) {
        Activity top = top();
        View decor = top == null ? null : top.getWindow().getDecorView();
        android.util.DisplayMetrics display = app.getResources().getDisplayMetrics();
        int width = decor == null ? display.widthPixels : Math.max(decor.getWidth(), 1);
        int height = decor == null ? display.heightPixels : Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (decor != null) decor.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null) dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
