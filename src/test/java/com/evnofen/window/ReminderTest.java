/*
 * Tests UnlockScreenReceiver and WindowService together under Robolectric. Each test sets the
 * receiver's static flags and calls ShowWindowNotification as the game would. It then sends the
 * scheduled alarm's own PendingIntent and checks either the intent that starts the service or a
 * service built from that intent. popup() chains all of these steps with a cap of 5, and view()
 * finds views inside the service's floating layout. The tests share state through the receiver's
 * static fields and the "Receiver" preferences file, and they read mWord and mTimes from that file
 * directly.
 */
package com.evnofen.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppTask;

/** The game's calls, the alarm, the receiver and the popup, joined as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;
    /**
     * This is the same preferences file the receiver writes to, so the tests can check the stored
     * word and the shown count without going through the receiver.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The scheduled PendingIntent is static; each test, and each reboot, starts a fresh process.
        Field pi = UnlockScreenReceiver.class.getDeclaredField("pi");
        // pi is private and static, so reflection is the only way to clear it. A leftover value
        // would make the next ShowWindowNotification skip scheduling, because the later-calls test
        // shows that a second call adds no alarm.
        pi.setAccessible(true);
        pi.set(null, null);
        // A fresh activity for each test is what OK reopens, so okOpensTheGame compares the opened
        // component against its class.
        UnlockScreenReceiver.curActivity = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Receiver", Context.MODE_PRIVATE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires the alarm's own PendingIntent; returns the intent the receiver started the service with, or null. */
    private Intent fire() throws Exception {
        // get(0) throws if no alarm exists, so fire() must come after an enabled
        // ShowWindowNotification.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the recorded intent, so a second fire() returns null
        // unless the receiver started the service again.
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<WindowService> popup(String word, int hints) throws Exception {
        UnlockScreenReceiver.SetEnable(true);
        // A cap of 5 keeps the popup tests clear of the cap, even across the extra firings in the
        // switch test.
        UnlockScreenReceiver.SaveMaxTimes(5);
        // The 60-second delay does not matter here because fire() sends the PendingIntent
        // directly.
        UnlockScreenReceiver.ShowWindowNotification(word, 60, hints);
        ServiceController<WindowService> controller =
                Robolectric.buildService(WindowService.class, fire()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private View view(ServiceController<WindowService> controller, int id) {
        return controller.get().mFloatLayout.findViewById(id);
    }

    @Test
    public void enableIsReadBackAndOffByDefault() {
        // Off by default holds because each test starts with empty preferences.
        assertFalse(UnlockScreenReceiver.GetEnable());
        UnlockScreenReceiver.SetEnable(true);
        assertTrue(UnlockScreenReceiver.GetEnable());
        UnlockScreenReceiver.SetEnable(false);
        assertFalse(UnlockScreenReceiver.GetEnable());
    }

    @Test
    public void disabledSchedulesAndStoresNothing() {
        UnlockScreenReceiver.ShowWindowNotification("CAT", 60, 2);
        assertTrue(alarms().isEmpty());
        assertFalse(prefs.contains("mWord"));
    }

    @Test
    public void firstCallSetsOneDailyAlarmAndLaterCallsOnlyReplaceTheWord() throws Exception {
        UnlockScreenReceiver.SetEnable(true);
        long before = System.currentTimeMillis();
        UnlockScreenReceiver.ShowWindowNotification("CAT", 60, 2);
        long after = System.currentTimeMillis();
        // The second call changes delay and hints, but the alarm keeps its first values, hints 2
        // and a trigger time 60 seconds out. Only the stored word becomes DOG.
        UnlockScreenReceiver.ShowWindowNotification("DOG", 5, 9);

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(24 * 3600 * 1000L, alarm.interval);
        // The trigger time is the call time plus the delay in milliseconds: 60 s becomes 60000 ms,
        // bracketed by the timestamps taken before and after the call.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("PopWindow", sent.getAction());
        assertEquals(2, sent.getIntExtra("mHints", 0));
        assertEquals(app.getPackageName(), sent.getStringExtra("pkg"));
        assertEquals("DOG", prefs.getString("mWord", null));

        // A reboot drops the alarm and its PendingIntent; the game's next call sets it again.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Cancelling both the alarm and the PendingIntent, then rerunning setUp to clear the
        // static pi, stands in for a fresh process. One alarm afterwards therefore means a new one
        // was scheduled.
        alarm.operation.cancel();
        setUp();
        UnlockScreenReceiver.ShowWindowNotification("EMU", 5, 9);
        assertEquals(1, alarms().size());
    }

    @Test
    public void alarmStartsThePopupWithTheWordUntilTheCap() throws Exception {
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.SaveMaxTimes(1);
        UnlockScreenReceiver.ShowWindowNotification("CAT", 60, 2);

        Intent started = fire();
        assertEquals(new ComponentName(app, WindowService.class), started.getComponent());
        assertEquals("CAT", started.getStringExtra("word"));
        assertEquals(2, started.getIntExtra("hints", 0));
        // mTimes counts the popups shown. With a cap of 1, the first firing raises it to 1.
        assertEquals(1, prefs.getInt("mTimes", 0));

        // The second firing starts nothing and leaves the count at 1, so the cap blocks the popup
        // without counting the blocked attempt.
        assertNull(fire());
        assertEquals(1, prefs.getInt("mTimes", 0));
    }

    @Test
    public void noPopupWhileTheGameIsInFront() throws Exception {
        UnlockScreenReceiver.SetEnable(true);
        UnlockScreenReceiver.SaveMaxTimes(5);
        UnlockScreenReceiver.ShowWindowNotification("CAT", 60, 2);
        // A recent task whose top activity is this app's Activity makes the game look as if it is
        // in front.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, Activity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(task));

        assertNull(fire());
        // The suppressed popup is not counted.
        assertEquals(0, prefs.getInt("mTimes", 0));
    }

    @Test
    public void popupShowsTheLetters() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 2);

        // The R.string.ads text is filled with the word's letters joined by commas: "CAT" gives
        // "C,A,T".
        assertEquals(app.getString(R.string.ads, "C,A,T"),
                ((TextView) view(controller, R.id.float_content)).getText().toString());
        RecyclerView list = (RecyclerView) view(controller, R.id.float_listview);
        // The list has one child per letter, so index 2 holds "T".
        assertEquals(3, list.getChildCount());
        assertEquals("T", ((TextView) list.getChildAt(2).findViewById(R.id.word_text)).getText().toString());
    }

    @Test
    public void okOpensTheGameAndHandsItTheHintsOnce() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 3);
        Activity game = UnlockScreenReceiver.curActivity;

        view(controller, R.id.float_ok).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, game.getClass()), opened.getComponent());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(3, UnlockScreenReceiver.GetHintsAndResetIt());
        // The hints are handed over once: the first read returns 3 and resets the value, so the
        // next read returns 0.
        assertEquals(0, UnlockScreenReceiver.GetHintsAndResetIt());
    }

    @Test
    public void okWithoutARunningGameOpensItsLauncher() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 3);
        // A null curActivity stands for the game not running.
        UnlockScreenReceiver.curActivity = null;

        view(controller, R.id.float_ok).performClick();

        // Without a running activity, OK starts a fixed launcher component in another package.
        assertEquals(new ComponentName("com.solrovio.word.twinkle.crush", "com.evnofen.googleiab.AndroidAgent"),
                shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void closeRemovesTheWindow() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 2);
        View layout = controller.get().mFloatLayout;
        assertTrue(layout.isAttachedToWindow());

        view(controller, R.id.float_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // stopSelf alone does not destroy the service under Robolectric; destroy() runs onDestroy,
        // which the next assertion shows detaches the layout.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(layout.isAttachedToWindow());
    }

    @Test
    public void settingTogglesTheBar() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 2);
        View bar = view(controller, R.id.bottom_ban);
        assertEquals(View.GONE, bar.getVisibility());

        view(controller, R.id.float_setting).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        view(controller, R.id.float_setting).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void switchOffStopsPopupsAndOnBringsThemBack() throws Exception {
        ServiceController<WindowService> controller = popup("CAT", 2);
        TextView state = (TextView) view(controller, R.id.float_state);
        View on = view(controller, R.id.float_on);
        View off = view(controller, R.id.float_off);
        // The expected text includes its leading space.
        assertEquals(" ON", state.getText().toString());

        // Clicking float_on switches the state to OFF, swaps which button is visible and disables
        // the receiver.
        on.performClick();
        assertEquals("OFF", state.getText().toString());
        assertEquals(View.GONE, on.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
        assertFalse(UnlockScreenReceiver.GetEnable());
        // The alarm is still scheduled, but the disabled receiver starts nothing.
        assertNull(fire());

        off.performClick();
        assertEquals(" ON", state.getText().toString());
        assertEquals(View.VISIBLE, on.getVisibility());
        assertTrue(UnlockScreenReceiver.GetEnable());
        // Re-enabling makes the same alarm start the popup again with the stored word. The count
        // is now 2 of the cap of 5.
        assertEquals("CAT", fire().getStringExtra("word"));
    }
}
