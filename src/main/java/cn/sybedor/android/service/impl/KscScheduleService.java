/*
 * Runs periodic background tasks listed in an asset file and sets an AlarmManager alarm for the
 * earliest one due. onCreate obtains the alarm manager and subscribes to the EXECUTE action and to
 * connectivity changes. onStart loads the tasks and sets the first alarm, so onCreate must run
 * first. The alarm action or a connectivity change starts a single ScheduleThread, and executeTask
 * and setNextAlarm are package-visible. Each task's next due time is stored in the default
 * SharedPreferences under its class name plus .NEXT_TIME, and isTaskNotifing makes needKeepService
 * report a pending alarm-triggered run.
 */
package cn.sybedor.android.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.service.KscService;
import cn.sybedor.android.service.SubService;
import cn.sybedor.android.service.aidl.BackupScheduler;
import cn.sybedor.android.utils.NetworkUtils;
import cn.sybedor.android.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class KscScheduleService implements SubService {

    private final ArrayList mTasks = new ArrayList();
    private static final String LOG_TAG = "KscScheduleService";
    private static final String NEXT_TIME_SUFFIX = ".NEXT_TIME";
    /**
     * Five minutes (300,000 ms); a task due within this window from now runs immediately.
     */
    private static final int SAFE_REGION_MS = 1000 * 60 * 5;
    /**
     * One minute, which needKeepService returns while a run is pending.
     */
    private static final int DELAY_MS = 1000 * 60;
    private AlarmManager mAlarmManager;
    private volatile boolean isTaskNotifing=false;

    ScheduleThread mScheduleThread = null;
    private KscService mService;

    public KscScheduleService(KscService service) {
        mService = service;
    }

    private void doSchedule() {
        // Starts the thread only on the first call; the field is not cleared here, so later calls
        // do not start another.
        if (mScheduleThread == null) {
            mScheduleThread = new ScheduleThread(this);
            mScheduleThread.start();
        }
    }

    /**
     * Without a network it only clears the pending flag and leaves the stored times unchanged.
     */
    final void executeTask() {
        if (!NetworkUtils.isNetworkAvailable(mService)) {
            isTaskNotifing=false;
            return;
        }

        ArrayList tasks = mTasks;
        long now = TimeUtils.getCurrentTime();
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mService);
        SharedPreferences.Editor editor = pref.edit();
        for (Object task : tasks) {
            BackupScheduler backup = (BackupScheduler) task;
            if (backup == null)
                continue;

            long nextTime = pref.getLong(backup.getClass().getName()
                    + NEXT_TIME_SUFFIX, -1);
            // A task seen for the first time does not run; it is given a due time one interval
            // from now.
            if (nextTime < 0) {
                editor.putLong(backup.getClass().getName() + NEXT_TIME_SUFFIX,
                        now + getValidInterval(backup));
                continue;
            }
            // Runs a task whose due time is less than five minutes away, e.g. now 1,000,000 and
            // due 1,200,000, since 1,200,000 < 1,300,000. A failing task is logged and still
            // rescheduled, so it is retried only after a full interval.
            if (nextTime < now + SAFE_REGION_MS) {
                if (backup != null) {
                    try {
                        backup.runBackup(mService);
                    } catch (Throwable err) {
                        Log.w(LOG_TAG, "failed to execute " + backup, err);
                    }
                }
                editor.putLong(backup.getClass().getName() + NEXT_TIME_SUFFIX,
                        now + getValidInterval(backup));
            }
        }
        // All due times are written in one commit after the loop; the pending flag is cleared
        // last.
        editor.commit();
        isTaskNotifing=false;
    }

    public static String[] getDepends() {
        return new String[0];
    }

    /**
     * Accepts intervals from 30 minutes (1,800,000 ms) to 30 days (2,592,000,000 ms). Anything
     * else, e.g. 600,000 ms, is replaced by one day (86,400,000 ms). The 30-day bound uses a long
     * literal because it exceeds the int range.
     */
    private long getValidInterval(BackupScheduler backup) {
        long intval = backup.getNextBackupTime();
        if (intval > 30L * 24 * 60 * 60 * 1000 || intval < 30 * 60 * 1000) {
            Log.w(LOG_TAG, "interval " + intval
                    + " is out of range,it must be < "
                    + 30L * 24 * 60 * 60 * 1000 + " and > " + 30 * 60 * 1000
                    + "," + backup);
            intval = 24 * 60 * 60 * 1000;
        }
        return intval;
    }

    /**
     * Each line of the asset names a class that is instantiated through its no-argument
     * constructor and must implement BackupScheduler. A failing line, such as a blank one or an
     * unknown class, is logged and skipped. A missing asset leaves the task list empty.
     */
    private void register() {
        AssetManager amgr = mService.getAssets();
        BufferedReader br = null;
        try {
            try {
                br = new BufferedReader(new InputStreamReader(amgr
                        .open("schedule/tasks.ini")));
                String line = null;
                while ((line = br.readLine()) != null) {
                    try {
                        BackupScheduler backup = (BackupScheduler) Class
                                .forName(line.trim()).newInstance();
                        if (backup != null) {
                            mTasks.add(backup);
                        }

                    } catch (Throwable err) {
                        Log.e(LOG_TAG, "Failed to load a ScheduleTask " + line,
                                err);
                    }
                }
            } catch (IOException err) {
                Log
                        .w(LOG_TAG,
                                "Failed load \"schedule/tasks.ini\" in asset for ScheduleService.",
                                err);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException err) {
                    Log.w(LOG_TAG, "Failed to close BufferedReader ", err);
                }
            }
        }

    }

    /**
     * Picks the earliest stored due time, treating a task without one as due now. With no tasks,
     * nothing is scheduled.
     */
    final void setNextAlarm() {
        if (!NetworkUtils.isNetworkAvailable(mService))
            return;

        long nextTime = -1;
        ArrayList tasks = mTasks;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(mService);
        long now = TimeUtils.getCurrentTime();
        for (Object task : tasks) {
            BackupScheduler backup = (BackupScheduler) task;
            if (backup == null)
                continue;

            long newTime = pref.getLong(backup.getClass().getName()
                    + NEXT_TIME_SUFFIX, now);
            nextTime = nextTime > newTime || nextTime < 0 ? newTime : nextTime;
        }

        if (nextTime < 0)
            return;

        Intent intent = new Intent(mService, KscService.class);
        intent.setAction("IScheduleService.EXECUTE");
        // The same request code and intent are used each time with FLAG_UPDATE_CURRENT, so the new
        // alarm replaces any earlier one for this PendingIntent. RTC does not wake a sleeping
        // device.
        PendingIntent pintent = PendingIntent.getService(mService, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.set(AlarmManager.RTC, nextTime, pintent);
    }

    @Override
    public long needKeepService() {
        if (isTaskNotifing) {
            return DELAY_MS;
        } else {
            return 0;
        }
    }

    @Override
    public void onCreate() {
        mAlarmManager = (AlarmManager) mService
                .getSystemService(Context.ALARM_SERVICE);
        mService.registerActionListener("IScheduleService.EXECUTE", this);
        mService.registerEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onDestroy() {
        mTasks.clear();
        mService.unregisterActionListener("IScheduleService.EXECUTE");
        mService.unregisterEventListener("KscService.CONNECTIVITY_CHANGE", this);
    }

    @Override
    public void onEventSent(Intent event) {

    }

    @Override
    public void onReceiveAction(Intent action) {
        if (TextUtils.equals("IScheduleService.EXECUTE", action
                .getAction())) {
            // Set before scheduling so that needKeepService reports a pending run until
            // executeTask clears it.
            isTaskNotifing=true;
            doSchedule();
        }
    }

    @Override
    public void onReceiveEvent(SubService host, Intent event) {
        if ("KscService.CONNECTIVITY_CHANGE".equals(event.getAction())) {
            // A connectivity change starts the thread only if none exists, and it does not set the
            // pending flag.
            doSchedule();
        }
    }

    @Override
    public void onStart() {
        register();
        setNextAlarm();
    }

}
