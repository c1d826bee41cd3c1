package com.selvavel.tis.syncClasses;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;

/**
 * Background sync started by MainActivity and stopped at logout. Every TASK_DELAY_MILLIS it hands
 * each waiting SyncTasks row to SyncIntentService, and every SYNC_JOB_DELAY_MINS minutes (5 when
 * unset) it asks SyncIntentService for MESSAGE, JOBS and LOGS. The timer stops in onDestroy.
 */
public class dataSyncService extends Service {

    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;
    public static long TASK_DELAY_MILLIS = 30 * 1000;
    private long lSyncDelayMillis;
    private final Handler oHandler = new Handler(Looper.getMainLooper());

    private final Runnable oTaskTimer = new Runnable() {
        public void run() {
            queueTasks();
            oHandler.postDelayed(this, TASK_DELAY_MILLIS);
        }
    };

    private final Runnable oSyncTimer = new Runnable() {
        public void run() {
            requestSync();
            oHandler.postDelayed(this, lSyncDelayMillis);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        String sSyncDelayMins = new DBParameters().readParameter("SYNC_JOB_DELAY_MINS", getApplicationContext(), sDBName, iVersionVal);
        if (sSyncDelayMins.length() < 1) {
            sSyncDelayMins = "5";
        }
        lSyncDelayMillis = Long.parseLong(sSyncDelayMins) * 60 * 1000;

        oHandler.post(oTaskTimer);
        oHandler.postDelayed(oSyncTimer, lSyncDelayMillis);
    }

    @Override
    public void onDestroy() {
        oHandler.removeCallbacks(oTaskTimer);
        oHandler.removeCallbacks(oSyncTimer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * queueTasks - mark each waiting SyncTasks row queued and send it to SyncIntentService
     */
    private void queueTasks() {
        try {
            SyncTasks.oContext = getApplicationContext();
            DateConvertClass oDateConvertClass = new DateConvertClass();
            oDateConvertClass.oContext = getApplicationContext();

            // counted once, so a row that cannot be marked queued is not picked up again here
            int iNumRecs = SyncTasks.getNumRecs();
            for (int i = 0; i < iNumRecs; i++) {
                SyncTasks.getNexRec();
                SyncTasks.read(SyncTasks.sID);
                SyncTasks.updatequeued("1", oDateConvertClass.GMTTimestamp(), SyncTasks.sID);

                Intent oIntent = new Intent(getApplicationContext(), SyncIntentService.class);
                oIntent.putExtra("RecType", SyncTasks.sRecType);
                oIntent.putExtra("ID", SyncTasks.sID);
                oIntent.putExtra("RecID", SyncTasks.sRecID);
                startService(oIntent);
            }
        } catch (Exception ex) {
            DBLogs.insert("Error: " + ex.toString(), "dataSyncService.queueTasks", getApplicationContext(), sDBName, iVersionVal);
        }
    }

    /**
     * requestSync - ask SyncIntentService for MESSAGE, JOBS and LOGS for the logged-in user
     */
    private void requestSync() {
        String sUserID = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE).getString("UserID", "");
        SyncMessages.oContext = getApplicationContext();
        SyncMessages.sUserName = sUserID;
        SyncJobs.oContext = getApplicationContext();
        SyncJobs.sUserName = sUserID;

        String[] sRecTypes = {"MESSAGE", "JOBS", "LOGS"};
        for (String sRecType : sRecTypes) {
            Intent oIntent = new Intent(getApplicationContext(), SyncIntentService.class);
            oIntent.putExtra("RecType", sRecType);
            startService(oIntent);
        }
    }
}
