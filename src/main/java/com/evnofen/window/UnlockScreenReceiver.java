/*
 * Schedules a daily repeating "PopWindow" broadcast that shows a floating word popup, and keeps
 * its settings in the "Receiver" preferences store. The static methods are called from the app's
 * activity and read preferences through curActivity, so it must be set before any of them runs.
 * They save the word, the enable flag and the maximum count, and they read and clear the hint
 * count that the popup writes. When the broadcast arrives, onReceive does nothing if the app's own
 * task is on top, if the count has reached maxTimes, or if popups are disabled; otherwise it
 * raises the count and starts WindowService.
 */
package com.evnofen.window;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class UnlockScreenReceiver extends BroadcastReceiver {

    /**
     * Once non-null, later calls in the same process never schedule another alarm.
     */
    private static PendingIntent pi=null;

    /**
     * WindowService also uses this to reopen the activity's class when OK is tapped.
     */
    public static Activity curActivity=null;

    /**
     * Saves the word on every call but arms the alarm only when no earlier call was recorded or no
     * matching PendingIntent exists, and pi is still null. Example: delaySecond 30 fires 30 s from
     * now, then once every INTERVAL_DAY.
     */
    public static void ShowWindowNotification(String word,final int delaySecond,final  int hints)throws IllegalArgumentException{
        Log.e("jyk","ShowWindowNotification");
        if(!GetEnable()){
            return;
        }
        boolean mSetted = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).getBoolean("mSetted", false);
        SharedPreferences.Editor editor = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).edit();
        editor.putString("mWord", word);
        editor.putBoolean("mSetted",true);
        editor.commit();
        // FLAG_NO_CREATE returns null when nothing matches; matching uses the action and request
        // code 10086, not the extras.
        if(!mSetted || PendingIntent.getBroadcast(curActivity, 10086, new Intent("PopWindow"), PendingIntent.FLAG_NO_CREATE)==null) {
            if(pi==null){
                Log.e("jyk","seconds:"+delaySecond+";word:"+word+";hints:"+hints);
                AlarmManager am = (AlarmManager) curActivity.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent("PopWindow");
                i.putExtra("mHints",hints);
                i.putExtra("pkg",curActivity.getPackageName());
                pi = PendingIntent.getBroadcast(curActivity, 10086, i, 0);
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND,delaySecond);
                // RTC_WAKEUP uses wall-clock time and wakes the device. Hints and package travel
                // in the intent, while the word is read from preferences when the broadcast is
                // delivered.
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            }
        }
    }

    public static void SaveMaxTimes(int maxTimes){
        SharedPreferences.Editor editor = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).edit();
        editor.putInt("maxTimes",maxTimes);
        editor.commit();
    }

    public static void SetEnable(boolean enable){
        SharedPreferences.Editor editor = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("enable",enable);
        editor.commit();
    }

    /**
     * Defaults to false, so ShowWindowNotification does nothing until SetEnable(true) has been
     * committed.
     */
    public static boolean GetEnable(){
        return curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).getBoolean("enable", false);
    }

    /**
     * Returns the count stored by the popup's OK button and zeroes it, so each tap is counted only
     * once.
     */
    public static int GetHintsAndResetIt(){
        SharedPreferences mShared = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = curActivity.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).edit();
        int  mHints = mShared.getInt("addHint",0);
        editor.putInt("addHint", 0);
        editor.commit();
        return mHints;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null)
            Log.e("jyk", "receive -->" + intent.getAction());


        if(context!=null){
            // Only intents built by ShowWindowNotification carry pkg; with a null pkgName the
            // foreground check below never matches.
            String pkgName = intent.getStringExtra("pkg");
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Skip the popup while the app itself is in the foreground
                try {
                    List<ActivityManager.AppTask> tasks = mActivityManager.getAppTasks();
                    if (tasks.size() > 0) {
                        ActivityManager.AppTask task = tasks.get(0);
                        Log.e("jyk", task.getTaskInfo().topActivity.getPackageName());
                        if (task != null && TextUtils.equals(task.getTaskInfo().topActivity.getPackageName(), pkgName))
                            return;
                    }
                }catch(Exception e){
                    // Any failure here, such as a task without a top activity, skips the check and
                    // the popup still shows.
                    Log.e("jyk","tasks's size maybe length");
                }
            }

            SharedPreferences mShared = context.getSharedPreferences("Receiver", Activity.MODE_PRIVATE);
            int mTimes = mShared.getInt("mTimes",0);
            int maxTimes = mShared.getInt("maxTimes",0);
            int mHints = intent.getIntExtra("mHints", 0);
            Log.e("jyk", "times:" + mTimes + ";maxTimes:" + maxTimes);
            // maxTimes defaults to 0, so without SaveMaxTimes no popup appears. Example: with
            // maxTimes 3, counts 0, 1 and 2 pass, which gives three popups.
            if (maxTimes <= mTimes || !mShared.getBoolean("enable", false))
                return;
            String mWord = mShared.getString("mWord", "");
            if (intent != null && intent.getAction().equals("PopWindow")) {

                SharedPreferences.Editor editor = context.getSharedPreferences("Receiver", Activity.MODE_PRIVATE).edit();
                // Nothing in this file lowers this count, so popups stop for good once it reaches
                // maxTimes.
                editor.putInt("mTimes",mTimes+1);
                editor.commit();

                Intent mIntent = new Intent(context,WindowService.class);
                mIntent.putExtra("word",mWord);
                mIntent.putExtra("hints",mHints);
                context.startService(mIntent);
            }
        }

    }
}
