/*
 * Runs the whole reminder flow once and prints what a player would see. It first sets the
 * receiver's static state the way the game would: the current activity, the enabled flag and the
 * popup cap. It then calls ShowWindowNotification, reads back the alarm that call scheduled and
 * sends that alarm's own PendingIntent. If the receiver started WindowService, the test builds the
 * service from that same intent and prints the popup's text and its tiles. The main looper is
 * idled after each step so that queued broadcasts and posted view work actually run.
 */
package com.evnofen.window;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays the Unity game's part (Unity is not here; Robolectric is the Android host),
 * then lets Android fire the alarm and run the popup, and prints what the popup shows.
 * mvn -q test -Dtest=GameExample -Dword=PUZZLE -Ddelay=5 -Dhints=3
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // The word defaults to "WORD"; delay and hints default to 5 and 3, because
        // Integer.getInteger returns its default when the property is absent or not a number.
        String word = System.getProperty("word", "WORD");
        UnlockScreenReceiver.curActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnlockScreenReceiver.SetEnable(true);
        // A cap of 1 lets exactly this one firing produce a popup.
        UnlockScreenReceiver.SaveMaxTimes(1);
        UnlockScreenReceiver.ShowWindowNotification(word, Integer.getInteger("delay", 5), Integer.getInteger("hints", 3));

        Application app = RuntimeEnvironment.getApplication();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The interval is in milliseconds, so dividing by 3600000 gives whole hours: a daily alarm
        // of 86400000 ms prints 24.
        System.out.println("Reminder set for " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval / 3600000 + " hours");
        // Sending only queues delivery; the receiver does not run until the main looper is idled
        // below.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Null means the receiver declined to start the popup, for example because the app is
        // disabled, the cap is reached or the game is in front.
        if (started == null) {
            System.out.println("No popup");
            return;
        }
        // startCommand(0, 1) hands the started intent to onStartCommand with flags 0 and start id
        // 1.
        WindowService service = Robolectric.buildService(WindowService.class, started).create().startCommand(0, 1).get();
        // Idling again lets posted layout passes run, so the RecyclerView has laid-out children to
        // count.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) service.mFloatLayout.findViewById(R.id.float_content)).getText());
        RecyclerView tiles = (RecyclerView) service.mFloatLayout.findViewById(R.id.float_listview);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            line.append('[').append(((TextView) tiles.getChildAt(i)).getText()).append("] ");
        }
        System.out.println(line.toString().trim());
    }
}
