// Stands in for the phone: Robolectric hosts the app, started as the launcher starts it, and each line
// on standard input is what a user's hands do on the screen (see README.md, "Start").
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An activity on the back stack, with the one that started it for a result. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity, caller;
        Intent intent;
        int requestCode;
        boolean stopped;
    }

    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    final List<Screen> stack = new ArrayList<>();
    final AtomicInteger requestsInFlight = new AtomicInteger();
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    Application app;
    Intent prompt;
    Activity promptOwner;
    int toasts;
    Bitmap display;

    @Test
    public void use() throws Exception {
        ShadowChoreographer.setPaused(true); // the login screen's endless animations run frame by frame
        SchoolServer.start();
        try {
            app = RuntimeEnvironment.getApplication();
            fixture.AppProcess.startProviders(); // the process starts the manifest's providers (Firebase)
            // Volley works on its own threads: count the app's requests until their answers are delivered
            ((MyApplication) app).getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requestsInFlight.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestsInFlight.decrementAndGet();
            });
            out.println("Phone: the app runs under Robolectric. Commands: tap VIEW | type VIEW TEXT | back | grant | deny | screen | shot FILE.png");
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                String[] words = line.split(" ", 2);
                String arg = words.length > 1 ? words[1].trim() : "";
                switch (words[0]) {
                    case "tap": tap(arg); break;
                    case "type": type(arg); break;
                    case "back": back(); break;
                    case "grant": answerPermission(true); break;
                    case "deny": answerPermission(false); break;
                    case "screen": screen(); break;
                    case "shot": shot(arg); break;
                    default: out.println("unknown command: " + words[0]);
                }
                settle();
            }
            if (stack.isEmpty()) out.println("(the app has closed)");
        } finally {
            SchoolServer.stop();
        }
    }

    // ---- the user's hands ----

    void tap(String what) {
        View view = find(what);
        if (view == null) {
            for (View text : visible(window())) {
                if (!(text instanceof TextView) || !(((TextView) text).getText() instanceof Spanned)) continue;
                Spanned spanned = (Spanned) ((TextView) text).getText();
                for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                    if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().equalsIgnoreCase(what)) {
                        link.onClick(text);
                        return;
                    }
                }
            }
            out.println("no such view on the screen: " + what);
            return;
        }
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) out.println("nothing happens (not tappable)");
        else if (!view.isEnabled()) out.println("nothing happens (disabled)");
        else view.performClick();
    }

    void type(String arg) {
        String[] words = arg.split(" ", 2);
        View view = find(words[0]);
        if (!(view instanceof EditText) || !view.isEnabled() || !view.isFocusable()) {
            out.println("cannot type into " + words[0]);
            return;
        }
        EditText field = (EditText) view;
        field.requestFocus();
        field.getText().clear();
        // key by key, so the app's input filters see each key as they would on the phone
        for (char key : (words.length > 1 ? words[1] : "").toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }

    void back() {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
    }

    /** The system's permission prompt: grant or deny, and hand the answer back as the platform does. */
    void answerPermission(boolean grant) {
        if (prompt == null) {
            out.println("no permission prompt on the screen");
            return;
        }
        String[] permissions = prompt.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[permissions.length];
        // Every permission in the prompt gets the same answer at once, whereas a phone asks for
        // each permission group in turn.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(permissions);
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(promptOwner).receiveResult(prompt, Activity.RESULT_OK, answer);
        prompt = null;
    }

    // ---- what the user sees ----

    void screen() {
        out.println("activity: " + top().getClass().getSimpleName());
        if (top() instanceof FragmentActivity) {
            String fragments = fragmentPath(((FragmentActivity) top()).getSupportFragmentManager());
            if (!fragments.isEmpty()) out.println("fragment: " + fragments);
        }
        print(top().getWindow().getDecorView());
        for (Dialog dialog : showingDialogs()) {
            out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (prompt != null) out.println("system prompt: allow " + String.join(", ", prompt.getStringArrayExtra(PERMISSION_NAMES)) + "? (grant | deny)");
    }

    /** The texts, fields, web pages and buttons of a window that a user sees. */
    void print(View window) {
        int fields = 0;
        for (View view : visible(window)) {
            String id = idName(view);
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                fields++;
                if (id.isEmpty()) id = "#" + fields; // a field with no id: its place among the window's fields
                String text = field.getText().toString();
                if (field.getTransformationMethod() instanceof PasswordTransformationMethod) text = text.replaceAll(".", "•");
                out.println("  " + id + " [field] \"" + text + "\"" + (text.isEmpty() && field.getHint() != null ? " (hint: " + field.getHint() + ")" : ""));
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.println("  " + (id.isEmpty() ? "" : id + ": ") + "\"" + ((TextView) view).getText() + "\"");
            } else if (view instanceof WebView) {
                out.println("  " + id + " [web page] " + ((WebView) view).getUrl());
            } else if (view.isClickable() && !id.isEmpty()) {
                out.println("  " + id + " [button]");
            }
        }
    }

    void shot(String path) throws Exception {
        try (FileOutputStream file = new FileOutputStream(path)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.println("saved " + path + " (" + display.getWidth() + "x" + display.getHeight() + ")");
    }

    // ---- the platform's part: the display, time, activities, results ----

    /** Draws the screen, as the phone's display does each frame: the view animations advance only when drawn. */
    Bitmap frame() {
        View screen = top().getWindow().getDecorView();
        if (display == null || display.getWidth() != screen.getWidth() || display.getHeight() != screen.getHeight()) {
            display = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(display);
        draw(screen, canvas);
        for (Dialog dialog : showingDialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000); // the dim behind a dialog
            canvas.save();
            // Each dialog is drawn centred at its laid-out size over a fixed dim, whatever the
            // gravity and dim amount of its window, which Android would apply.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            draw(window, canvas);
            canvas.restore();
        }
        return display;
    }

    /** One window's frame, drawn at the frame's time as ViewRootImpl draws it (Robolectric gives its windows no surface). */
    static void draw(View window, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        window.draw(canvas);
    }

    /** Lets time pass until the app is quiet: its requests and background tasks done, 2 s without either. */
    void settle() throws Exception {
        long last = System.nanoTime(), quiet = 0, end = last + 60_000_000_000L;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (quiet < 2000 && System.nanoTime() < end) {
            Thread.sleep(5);
            boolean busy = requestsInFlight.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // While the app is busy, the looper advances by the wall time that passed; while it is
            // quiet, by 50 ms for each 5 ms pause, so the app's clock runs ahead of real time,
            // unlike a phone's.
            long now = System.nanoTime(), step = busy ? Math.max(1, (now - last) / 1_000_000) : 50;
            last = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (!stack.isEmpty()) frame();
            quiet = busy ? 0 : quiet + step;
            if (follow()) quiet = 0;
        }
        for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
            out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        }
    }

    /** Starts the activities the app asked for and closes those that finished. */
    boolean follow() {
        boolean changed = false;
        if (!stack.isEmpty()) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            // Only activities started by the top activity are followed; a start made by one lower
            // on the stack is left undone, though a phone would carry it out.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) started.add(0, next);
            for (ShadowActivity.IntentForResult next : started) {
                changed = true;
                // Of the launch flags only FLAG_ACTIVITY_CLEAR_TASK is honoured; other flags and
                // manifest launch modes, which Android applies, are ignored, so each start adds a
                // new screen.
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (Screen screen : stack) screen.activity.finish();
                launch(next.intent, top(), next.requestCode);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity.isFinishing()) continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!screen.stopped) screen.controller.pause().stop();
            screen.controller.destroy();
            if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                shadowOf(screen.caller).receiveResult(screen.intent, shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                below.controller.restart().resume();
                below.stopped = false;
            }
        }
        return changed;
    }

    void launch(Intent intent, Activity caller, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) { // the system's prompt: grant | deny
            prompt = intent;
            promptOwner = caller;
            return;
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                // An intent handled outside the app is only printed, whereas a phone would open
                // the other app.
                out.println("(opens outside the app: " + intent.toUri(0) + ")");
                return;
            }
            intent.setClassName(app, target.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.println("(no activity " + intent.getComponent().getClassName() + ")");
            return;
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.activity.isFinishing()) below.controller.pause();
        Screen screen = new Screen();
        screen.intent = intent;
        screen.caller = caller;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent).setup();
        screen.activity = screen.controller.get();
        stack.add(screen);
        if (below != null && !below.activity.isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    // ---- looking at the screen ----

    Activity top() {
        return stack.get(stack.size() - 1).activity;
    }

    List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing.add(dialog);
        return showing;
    }

    Dialog topDialog() {
        List<Dialog> showing = showingDialogs();
        return showing.isEmpty() ? null : showing.get(showing.size() - 1);
    }

    /** The window the user's finger reaches: the dialog on top, if one shows, else the activity. */
    View window() {
        Dialog dialog = topDialog();
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    /** A view of that window by its id name, #N (its Nth field), else by its text, hint or description. */
    View find(String what) {
        List<View> views = visible(window());
        if (what.matches("#[0-9]+")) {
            List<View> fields = new ArrayList<>();
            for (View view : views) if (view instanceof EditText) fields.add(view);
            int place = Integer.parseInt(what.substring(1));
            return place >= 1 && place <= fields.size() ? fields.get(place - 1) : null;
        }
        for (View view : views) {
            if (what.equals(idName(view))) return view;
        }
        for (View view : views) {
            if (view.getContentDescription() != null && what.equalsIgnoreCase(view.getContentDescription().toString())) return view;
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (what.equalsIgnoreCase(text.getText().toString().trim())) return view;
            if (text.getText().length() == 0 && text.getHint() != null && what.equalsIgnoreCase(text.getHint().toString())) return view;
        }
        return null;
    }

    /** The views that show, in drawing order. */
    static List<View> visible(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return views;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(visible(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException notAResource) {
            return "";
        }
    }

    static String fragmentPath(FragmentManager manager) {
        Fragment top = null;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible() && !(fragment instanceof DialogFragment)) top = fragment;
        }
        if (top == null) return "";
        String inner = fragmentPath(top.getChildFragmentManager());
        return top.getClass().getSimpleName() + (inner.isEmpty() ? "" : " > " + inner);
    }
}

