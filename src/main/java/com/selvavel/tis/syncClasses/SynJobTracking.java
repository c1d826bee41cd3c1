package com.selvavel.tis.syncClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.JobTrackingClass;
import com.selvavel.tis.objects.Jobs;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends the active job's position to the server and a notice the first time a fix lies inside
 * the job's pickup or delivery fence. Entered fences are kept in the SharedPreferences
 * "geofenceInfo" (cleared when the job is started or continued). oContext must be set first.
 */
public class SynJobTracking {

    public static Context oContext;
    // metres around the stored JobCoords point
    private static final float fFenceRadius = 200;

    /**
     * sendJobCoords - send a tracking record for the job
     * @return - true when the server replies SUCCESS
     */
    public static boolean sendJobCoords(Jobs oJob, double dLat, double dLng) throws Exception {
        JobTrackingClass oJobTrackingClass = new JobTrackingClass();
        oJobTrackingClass.userid = oJob.username;
        oJobTrackingClass.jobNum = oJob.job_num;
        oJobTrackingClass.latitude = Double.toString(dLat);
        oJobTrackingClass.longitude = Double.toString(dLng);
        oJobTrackingClass.jobNote = "Automated updated from Smartphone with current GPS information.";
        oJobTrackingClass.jobStatus = oJob.job_status_id;
        oJobTrackingClass.date_time = getGMTDateTime();

        JSONObject oTrack = new JSONObject();
        oTrack.put("userid", oJobTrackingClass.userid);
        oTrack.put("jobNum", oJobTrackingClass.jobNum);
        oTrack.put("locid1", oJobTrackingClass.latitude);
        oTrack.put("logid2", oJobTrackingClass.longitude);
        oTrack.put("jobNote", oJobTrackingClass.jobNote);
        oTrack.put("jobStatus", oJobTrackingClass.jobStatus);
        oTrack.put("date_time", oJobTrackingClass.date_time);
        return SyncJobs.sendJson(oContext, oTrack.toString(), "insJobTrackingWS.php");
    }

    /**
     * testForGEOFence - send a notice when the fix first lies inside the job's pickup or delivery
     * fence
     * @return - true when a notice was sent
     */
    public static boolean testForGEOFence(Jobs oJob, Location oLocation) throws Exception {
        boolean bRtnVal = false;

        TISDBHelper oDB = SyncJobs.openDB(oContext);
        // as text, so the cursor keeps every digit of the REAL columns
        ArrayList<ArrayList<String>> sCoordsList = oDB.selectRecordsFromDBList(
                "select cast(pickup_lat as text), cast(pickup_lng as text), cast(delivery_lat as text), cast(delivery_lng as text) from JobCoords where job_id = ?", new String[]{oJob.job_id});
        oDB.close();

        SharedPreferences enteredFences = oContext.getSharedPreferences("geofenceInfo", Context.MODE_PRIVATE);
        String[] sFences = {"pickup", "delivery"};
        for (ArrayList<String> tempList : sCoordsList) {
            for (int i = 0; i < sFences.length; i++) {
                String sKey = oJob.job_id + "_" + sFences[i];
                if (enteredFences.getBoolean(sKey, false)) {
                    continue;
                }
                float[] fDistance = new float[1];
                Location.distanceBetween(oLocation.getLatitude(), oLocation.getLongitude(),
                        Double.parseDouble(tempList.get(i * 2)), Double.parseDouble(tempList.get(i * 2 + 1)), fDistance);
                if (fDistance[0] <= fFenceRadius) {
                    JSONObject oNotice = new JSONObject();
                    oNotice.put("userid", oJob.username);
                    oNotice.put("jobNum", oJob.job_num);
                    oNotice.put("fence", sFences[i]);
                    oNotice.put("lat", Double.toString(oLocation.getLatitude()));
                    oNotice.put("lng", Double.toString(oLocation.getLongitude()));
                    oNotice.put("date_time", getGMTDateTime());
                    // the fence counts as entered only once the server has the notice
                    if (SyncJobs.sendJson(oContext, oNotice.toString(), "geofenceNoticeWS.php")) {
                        enteredFences.edit().putBoolean(sKey, true).apply();
                        bRtnVal = true;
                    }
                }
            }
        }
        return bRtnVal;
    }

    private static String getGMTDateTime() {
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = oContext;
        return oDateConvertClass.GMTTimestamp();
    }
}
