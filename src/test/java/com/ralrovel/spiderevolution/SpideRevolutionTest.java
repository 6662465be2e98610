/*
 * Checks the game's script calls through the Host harness: service creation and offers
 * initialisation, analytics logging, points spending and the offer wall, and the coins
 * notification. Each test gets a freshly installed and launched game from launch. Results are read
 * from Robolectric's shadows: log lines per tag, the alarm manager's scheduled alarms and the
 * notification manager's posted notifications. Time only passes through host.advance, which fires
 * due alarms as it goes.
 */
package com.ralrovel.spiderevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.youmi.android.appoffers.YoumiPointsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class SpideRevolutionTest {
    private Host host;
    private SpideRevolution game;

    @Before
    public void launch() throws Exception {
        host = new Host();
        game = host.launch();
    }

    /**
     * Gathers the messages logged under one tag, in the order they were logged; an empty list if
     * none.
     */
    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void startCreatesTheServiceAndInitialisesTheOffers() {
        assertSame(host.app, MyService.getInstance().getApplication());
        assertEquals("init YOUR_YOUMI_APP_ID", log("YoumiOffersManager").get(0));
    }

    @Test
    public void analyticsGetTheSessionAndItsEvents() throws Exception {
        host.call("onStartSession");
        host.call("LogEvent", "level1");
        host.call("onEndSession");
        assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY", "logEvent level1", "onEndSession"), log("FlurryAgent"));
    }

    @Test
    public void pointsAreSpentOnlyWhenThereAreEnough() throws Exception {
        // With no points, a spend of 10 is refused and the balance stays 0.
        assertEquals(0, host.call("getYoumiPoints"));
        host.call("spendYoumipoints", "10");
        assertEquals(0, host.call("getYoumiPoints"));
        YoumiPointsManager.setPoints(30);
        try {
            host.call("spendYoumipoints", "10");
            assertEquals(20, host.call("getYoumiPoints"));
        } finally {
            YoumiPointsManager.setPoints(0);
        }
        host.call("showYoumiOffer");
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wall.isShowing());
        assertEquals("Offer wall", shadowOf(wall).getTitle());
    }

    @Test
    public void theCoinsNotificationComesAfterTheTimeSpanAndCanBeCancelled() throws Exception {
        long now = System.currentTimeMillis();
        // The time span reads as minutes here: 1.5 gives 90000 ms, set on the wall clock; the 2000
        // ms tolerance covers the time between reading now and scheduling.
        host.call("SendNotification", "1.5", "100");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 90000, alarm.getTriggerAtMs(), 2000);
        // At 88 s the alarm is not yet due; 3 more seconds (91 s) pass the 90 s mark and post the
        // notification.
        host.advance(88);
        assertTrue(notifications().isEmpty());
        host.advance(3);
        Notification notification = notifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("100"));
        assertEquals(SpideRevolution.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        host.call("CancelNotification");
        assertTrue(notifications().isEmpty());
        // 0.25 gives 15 s: nothing at 14 s, the notification by 16 s.
        host.call("SendNotification", "0.25", "7");
        host.advance(14);
        assertTrue(notifications().isEmpty());
        host.advance(2);
        assertTrue(shadowOf(notifications().get(0)).getContentText().toString().contains("7 个金币"));
    }

    @Test
    public void aNotificationSentBeforeTheServiceIsCreatedComes() throws Exception {
        // The activity is set up directly rather than through launch, so no settle has created
        // MyService when SendNotification runs.
        host = new Host();
        Robolectric.buildActivity(SpideRevolution.class).setup().get().SendNotification("0", "5");
        // A span of 0 is due at once; advance settles, which starts the service and fires the
        // alarm.
        host.advance(1);
        assertTrue(shadowOf(notifications().get(0)).getContentText().toString().contains("5 个金币"));
    }

    @Test
    public void noCoinsShowsTheEnoughCoinsText() throws Exception {
        host.call("SendNotification", "0", "0");
        host.advance(1);
        assertEquals("你有足够的金币，继续战斗吧，英勇的捕虫达人!^_^", shadowOf(notifications().get(0)).getContentText());
    }
}
