package start;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obtevel.android.advertising.AdConfig;
import cn.obtevel.android.advertising.AdStatsStore;

import com.ralrovel.spiderevolution.MyService;
import com.ralrovel.spiderevolution.SpideRevolution;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the Android system does for the app, under Robolectric: it installs it (granting the
 * manifest's permissions, as for an app that targets an SDK below 23), starts it in a new process,
 * creates the services and activities it starts, lets time pass (the looper's clock and due
 * alarms) and lets the app's own threads finish their work. It also runs the ad server stand-in.
 */
public final class Host {
    private static AdServer adServer = null;

    public final Application app;
    public SpideRevolution game;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The wall clock less the looper's clock when each wall-clock alarm was first seen: the app set
     * it on the real wall clock, which skipped waiting does not move, so from then on the alarm's
     * clock moves with the looper's alone.
     */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> wallLessUptime = new IdentityHashMap<>();

    /**
     * Installs the app without the withheld permissions; a new process, so the SDK's singletons and
     * MyService's instance start empty. The ad server stand-in starts anew with its data file.
     */
    public Host(String... withheld) throws Exception {
        app = RuntimeEnvironment.getApplication();
        List<String> granted = new ArrayList<>(Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
        granted.removeAll(Arrays.asList(withheld));
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        shadowOf(app).denyPermissions(withheld);
        for (Class<?> singleton : new Class<?>[]{AdConfig.class, AdStatsStore.class, MyService.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        serve(AdServer.defaultData());
    }

    /**
     * (Re)starts the ad server stand-in with this data.
     */
    public static AdServer serve(JSONObject data) throws Exception {
        if (adServer != null) {
            adServer.stop();
        }
        adServer = new AdServer(data);
        return adServer;
    }

    public static AdServer adServer() {
        return adServer;
    }

    /**
     * Launches SpideRevolution as the launcher does and lets it settle.
     */
    public SpideRevolution launch() {
        ActivityController<SpideRevolution> controller = Robolectric.buildActivity(SpideRevolution.class).setup();
        activities.add(controller);
        game = controller.get();
        settle();
        return game;
    }

    /**
     * A call of the game's scripts: the public method of that name, with its arguments given as
     * text (String or int parameters). Returns what the method returned.
     */
    public Object call(String name, String... args) throws Exception {
        for (Method method : SpideRevolution.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                }
                Object result = method.invoke(game, values);
                settle();
                return result;
            }
        }
        throw new IllegalArgumentException("SpideRevolution has no method " + name + " with " + args.length + " arguments");
    }

    /**
     * The activity in front.
     */
    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Runs what is due on the UI thread, creates the started services and activities and fires the
     * due alarms, until that is done and none of the app's threads is working (at most 30 s).
     */
    public void settle() {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long giveUp = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (System.currentTimeMillis() < giveUp) {
            looper.idle();
            boolean started = startComponents() | fireAlarms();
            quiet = !started && looper.isIdle() && !appThreadsWorking() ? quiet + 1 : 0;
            // a thread just started may not show its first frame yet: quiet means quiet a while
            if (quiet == 5) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Lets seconds pass on the looper's clock and the alarms' wall clock, settling at each task and
     * alarm on the way.
     */
    public void advance(long seconds) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + seconds * 1000;
        settle();
        while (SystemClock.uptimeMillis() < end) {
            long now = SystemClock.uptimeMillis();
            long next = end;
            long task = looper.getNextScheduledTaskTime().toMillis();
            if (task > now) {
                next = Math.min(next, task);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                next = Math.min(next, Math.max(now + 1, now + alarm.getTriggerAtMs() - clock(alarm)));
            }
            looper.idleFor(Duration.ofMillis(next - now));
            settle();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The clock the alarm is set on, as it reads now.
     */
    private long clock(ShadowAlarmManager.ScheduledAlarm alarm) {
        if (alarm.getType() != AlarmManager.RTC && alarm.getType() != AlarmManager.RTC_WAKEUP) {
            return SystemClock.elapsedRealtime();
        }
        wallLessUptime.putIfAbsent(alarm, System.currentTimeMillis() - SystemClock.uptimeMillis());
        return wallLessUptime.get(alarm) + SystemClock.uptimeMillis();
    }

    private boolean fireAlarms() {
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= clock(alarm)) {
                alarms().fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    private boolean startComponents() {
        boolean started = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Host.<Service>component(intent), intent).create().get());
            }
            services.get(name).onStartCommand(intent, 0, services.size());
            started = true;
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            activities.add(Robolectric.buildActivity(Host.<Activity>component(intent), intent).setup());
            started = true;
        }
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
                started = true;
            }
        }
        return started;
    }

    /**
     * The class of the component the intent names.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True while one of the app's (or the stand-ins') own threads is in its own code.
     */
    private static boolean appThreadsWorking() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("cn.obtevel.") || name.startsWith("com.ralrovel.") || name.startsWith("adserver.")
                        || name.startsWith("start.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A finger's tap on the middle of the view.
     */
    public void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * The first view of the class in the front activity's window, or null.
     */
    public <T extends View> T find(Class<T> type) {
        return find(top().getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the button with this label on the dialog in front.
     */
    public void press(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    /**
     * The front activity's views, one a line: class, visibility, size, and text, colours, image or
     * page where the view has them; then the dialog in front, if one shows.
     */
    public String screen() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName() + "\n");
        describe(top().findViewById(android.R.id.content), "  ", out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("dialog: ").append(shadow.getTitle()).append(" / ").append(shadow.getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
                    out.append(" [").append(dialog.getButton(which).getText()).append("]");
                }
            }
            out.append("\n");
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName())
                .append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE")
                .append(" ").append(view.getWidth()).append("x").append(view.getHeight());
        if (view.getBackground() instanceof ColorDrawable) {
            out.append(String.format(" bg=#%08x", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) {
            out.append(String.format(" \"%s\" color=#%08x", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor()));
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(" image ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append("x")
                    .append(((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        if (view instanceof WebView) {
            out.append(" page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        out.append("\n");
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * The posted notifications: id, title, text and the activity a tap opens.
     */
    public String notifications() {
        StringBuilder out = new StringBuilder();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("notification: ").append(shadowOf(notification).getContentTitle()).append(" / ")
                    .append(shadowOf(notification).getContentText()).append(" -> ")
                    .append(shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName())
                    .append("\n");
        }
        return out.toString();
    }
}
