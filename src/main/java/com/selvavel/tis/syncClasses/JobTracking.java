/*
 * Follows the device location as an Android service and reports it against the current job.
 * onCreate connects a Google Play services location client, then _startService turns the
 * SYNC_JOB_DELAY_MINS parameter into the static interval fields. Because connect() returns before
 * its callbacks run, onConnected then builds the high-accuracy request from those fields and
 * registers this service as the listener. Each fix starts a worker thread that reads the current
 * job and, when online with a job number, sends the coordinates and a geofence check through
 * SynJobTracking. Extra database log entries are written only while the DebugMode parameter is
 * "1".
 */
package com.selvavel.tis.syncClasses;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.JobClass;
import com.selvavel.tis.objects.JobTrackingClass;
import com.selvavel.tis.objects.Jobs;

import java.util.ArrayList;

public class JobTracking extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

    private static ArrayList<ArrayList<String>> jobArray;
    /**
     * Database file name passed with iVersionVal to every DBParameters and DBLogs call here.
     */
    private static final String sDBName = "TIS.db";
    static int iVersionVal = 1;
    private GoogleApiClient googleApiClient;
    /**
     * One request object is reused; createLocationRequest sets its intervals and priority before
     * each registration.
     */
    private LocationRequest mLocationRequest = new LocationRequest();
    // Intervals in milliseconds: 300000ms = 5 minutes.
    public static long UPDATE_INTERVAL_IN_MILLISECONDS = 5 * 60 * 1000;
    /**
     * Half the normal interval, and the shortest gap allowed between updates; with the 5-minute
     * default that is 150000 ms. Both fields are static and _startService recomputes them.
     */
    public static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Static and starting false, so it carries over between fixes and service instances in one
     * process; each fix refreshes it from DebugMode.
     */
    private static boolean debug_mode = false;

    /**
     * Each fix gets its own thread so database and network work does not hold up the thread that
     * delivers location callbacks.
     */
    @Override
    public void onLocationChanged(final Location oLocation) {

        //Need to deal with the user turning off there GPS
        new Thread(new Runnable()
        {
            public void run() {
                try {
                    String sCurrentDateTime;

                    DateConvertClass oDateConvertClass = new DateConvertClass();
                    oDateConvertClass.oContext = getApplicationContext();
                    // Used only in log entries; it is not passed along with the coordinates.
                    sCurrentDateTime = oDateConvertClass.GMTTimestamp();

                    DBParameters oDBParameters = new DBParameters();

                    try{
                        String sVal;
                        // Read on every fix, so a change applies without a restart; any value but
                        // "1" turns debug off, and if reading or comparing throws, the error is
                        // logged and the old setting stays.
                        sVal = oDBParameters.readParameter("DebugMode", getApplicationContext(), sDBName, iVersionVal);
                        if (sVal.equals("1")){
                            debug_mode = true;
                        }else {
                            debug_mode = false;
                        }
                    }catch (Exception ex){
                        DBLogs.insert("DB Error: " + ex.toString(), "JobTracking.onLocationChanged()", getApplicationContext(), sDBName, iVersionVal);
                    }

                    if (debug_mode){
                        // Interval shown in minutes, e.g. 300000 / 60 / 1000 = 5.
                        DBLogs.insert("Sync DateTime: " + sCurrentDateTime + " SYNC_JOB_DELAY_MINS: " + String.valueOf(UPDATE_INTERVAL_IN_MILLISECONDS / 60 / 1000) + " Minutes", "JobTracking.onLocationChanged()", getApplicationContext(), sDBName, iVersionVal);
                    }

                    JobClass jobClass = new JobClass();
                    Jobs oCurrentJob;

                    jobClass.oContext = getApplicationContext();
                    // If read() returns null, the job_num access below throws and the outer catch
                    // logs it.
                    oCurrentJob = jobClass.read();

                    // When offline, this fix is dropped; nothing here keeps it for a later send.
                    if (TISCommon.isOnline(getApplicationContext())){
                        if (debug_mode){
                            DBLogs.insert("JobTracking.isOnLine(): We are online need to do a sync", "JobTracking.onLocationChanged()", getApplicationContext(), sDBName, iVersionVal);
                        }
                        if (oCurrentJob.job_num != null){
                            try{
                                // SynJobTracking takes its context from a static field, so it is
                                // set before the calls below.
                                SynJobTracking.oContext = getApplicationContext();
                                //Do job Syncs
                                boolean bUpdated;
                                bUpdated = SynJobTracking.sendJobCoords(oCurrentJob, oLocation.getLatitude(), oLocation.getLongitude());
                                if (debug_mode){
                                    if (!bUpdated){
                                        DBLogs.insert("A job coords update was NOT performed.", "JobTracking.onLocationChanged().isOnline", getApplicationContext(), sDBName, iVersionVal);
                                    }else{
                                        DBLogs.insert("A job coords update was performed.", "JobTracking.onLocationChanged().isOnline", getApplicationContext(), sDBName, iVersionVal);
                                    }
                                }


                                // Runs whatever sendJobCoords returned, but is skipped if that
                                // call throws, since both share one try block.
                                bUpdated = SynJobTracking.testForGEOFence(oCurrentJob, oLocation);
                                if (debug_mode){
                                    if (!bUpdated){
                                        DBLogs.insert("Geofence area notice NOT sent.", "JobTracking.onLocationChanged().isOnline", getApplicationContext(), sDBName, iVersionVal);
                                    }else{
                                        DBLogs.insert("Geofence area notice sent.", "JobTracking.onLocationChanged().isOnline", getApplicationContext(), sDBName, iVersionVal);
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                                DBLogs.insert("Error.SynJobTracking - Sync DateTime: " + sCurrentDateTime, e.toString() , getApplicationContext(), sDBName, iVersionVal);
                            }
                        }
                    }else{
                        if (debug_mode){
                            DBLogs.insert("JobTracking.isOnLine(): We are not online. Will not sync at this time.", "JobTracking.onLocationChanged()", getApplicationContext(), sDBName, iVersionVal);
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    DBLogs.insert("Error: " + e.toString(), "JobTracking.onLocationChange.Thread()", getApplicationContext(), sDBName, iVersionVal);
                }

            }//run
        }).start();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DBLogs.insert("Error: " + connectionResult.getErrorCode() + " " + connectionResult.toString() , "JobTracking.onConnectionFailed()", getApplicationContext(), sDBName, iVersionVal);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("onConnected", "GoogleApiClient");

        try {
            // Built here so the intervals that _startService set during onCreate are the ones
            // used; connect() returns before this callback can run.
            createLocationRequest();
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
            @SuppressWarnings("unused")
            Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        catch(Throwable t) {
            // Catching Throwable keeps any registration failure inside this callback, where it is
            // logged.
            Log.e("Google APi Connected", "Google APi Connected Failed.", t);
            DBLogs.insert("Error: " + t.toString(), "JobTracking.onConnected()", getApplicationContext(), sDBName, iVersionVal);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On a fresh process debug_mode is still false here, so this entry appears only if an
        // earlier fix in the same process turned it on.
        if (debug_mode){
            DBLogs.insert("Starting up background sync service", "JobTracking.onCreate", getApplicationContext(), sDBName, iVersionVal);
        }
// Connect the client.
        try {
            // This service is both the connection callback and the failure listener, so connect()
            // reports back through onConnected or onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            googleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
            DBLogs.insert("Error: " + e.toString(), "JobTracking.onCreate()", getApplicationContext(), sDBName, iVersionVal);
        }

        _startService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        googleApiClient.disconnect();
        _shutdownService();

    }

    /**
     * Turns the SYNC_JOB_DELAY_MINS minutes into milliseconds, e.g. "10" gives 600000 and a 300000
     * fastest interval. A failed read leaves the text empty, so 5 minutes applies; text that is
     * not a whole number makes Long.parseLong throw out of onCreate.
     */
    private void _startService()
    {
        String sSyncDelayMins = "";

        DBParameters oDBParameters = new DBParameters();
        try{
            sSyncDelayMins = oDBParameters.readParameter("SYNC_JOB_DELAY_MINS", getApplicationContext(), sDBName, iVersionVal);
        }catch (Exception e){
            DBLogs.insert("Error: " + e.toString(), "JobTracking._startService()", getApplicationContext(), sDBName, iVersionVal);
        }
        if (sSyncDelayMins.length() < 1){
            sSyncDelayMins = "5";
        }

        UPDATE_INTERVAL_IN_MILLISECONDS = Long.parseLong(sSyncDelayMins) * 60 * 1000;
        FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    }

    /**
     * Copies the static intervals into the request and asks for high-accuracy fixes.
     */
    protected void createLocationRequest() {
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * True only when ConnectionResult.SUCCESS is reported; any other status gives false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
        {
            return false;
        }
        return true;
    }

    private void _shutdownService()
    {
    }

    //Create job tracking record
    private void createJobTrackingRec(Jobs jobsClass, Double dLat, Double dLong){
        JobTrackingClass oJobTrackingClass = new JobTrackingClass();

        // Copies status id, job number and user name from the job; coordinates become
        // Double.toString text, e.g. 40.5 gives "40.5", and date_time stays empty.
        oJobTrackingClass.jobStatus = jobsClass.job_status_id;
        oJobTrackingClass.jobNum = jobsClass.job_num;
        oJobTrackingClass.jobNote = "Automated updated from Smartphone with current GPS information.";
        oJobTrackingClass.latitude = dLat.toString();
        oJobTrackingClass.longitude = dLong.toString();
        oJobTrackingClass.userid = jobsClass.username;
        oJobTrackingClass.date_time = "";

    }

}
