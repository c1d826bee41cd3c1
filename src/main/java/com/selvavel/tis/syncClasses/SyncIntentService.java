package com.selvavel.tis.syncClasses;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selvavel.tis.CommunicationsClass;
import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DBParameters;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.R;
import com.selvavel.tis.objects.MessagesClass;
import com.selvavel.tis.webServices.SyncFiles;
import com.selvavel.tis.webServices.SyncJson;

import java.io.File;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class SyncIntentService extends IntentService {
    //Local variables
    private Context oContext=null;

    // Database objects
    static int iVersionVal = 1;
    /**
     * Passed with iVersionVal to DBLogs and DBParameters. SyncTasks keeps its own copy of both
     * values, so a change here has to be made there as well.
     */
    private static final String sDBName = "TIS.db";

    /**
     * Static, so the value outlives a single intent. It is re-read at the start of every intent,
     * and if that read throws, the previous value is kept.
     */
    private static boolean debug_mode = false;

    /**
     * Taken once when an intent starts. Every SyncTasks completion stamp written while handling
     * that intent uses this same time.
     */
    private String sCurrentDateTime = "";

    /**
     * IntentService runs onHandleIntent on one worker thread named by this string and handles
     * queued intents one at a time in arrival order. Within this service, the static SyncFiles,
     * SyncMessages and SyncTasks fields are therefore set and used by one intent before the next
     * begins.
     */
    public SyncIntentService() {
        super("SyncIntentService");
    }

    /**
     * RecType is required, because the dispatch calls toUpperCase on it. ID is the SyncTasks _id
     * to mark complete. RecID is a record ID, a file name or a request payload, depending on the
     * type. Failures inside each case are logged to DBLogs rather than rethrown, except for
     * JOBSTATUP and ORDERPU.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int iTaskCode = 0;
        String sRecordType, sID, sRecID;

        sRecordType = intent.getStringExtra("RecType");
        sID = intent.getStringExtra("ID");
        sRecID = intent.getStringExtra("RecID");

        sCurrentDateTime = getGMTDataTime();

        oContext = getApplicationContext();

        /**
         * Current Switch Code Combinations Alphabetical order
         * CN  - New Comm Message Sync
         * CU  - Update Comm Message Status
         * DVIRC  - Completed DVIR Sync
         * DVIRN - New DVIR Sync
         * JOBS  - Sync Jobs Table
         * JOBSTATUP - Modify Job Status
         * LOGS  - Upload of the Log table
         * MESSAGE - Sync Comm Messages Table
         * ORDERPU - Order Pickup
         * PHOTO  - DVIR Photo File Sync
         * SIGDEL - Delivery Signature File Sync
         * SIGPU - Pickup Signature File Sync
         * uphoto - user Pictures
         * UP - Update User Profile
         */

        //Check the debug flag
        DBParameters oDBParameters = new DBParameters();
        // Only the exact string "1" turns debug logging on; any other stored value turns it off.
        try {
            //Check the devices debug setting
            if(oDBParameters.readParameter("DebugMode", getApplicationContext(), sDBName, iVersionVal).equals("1")){
                debug_mode=true;
            }else{
                debug_mode=false;
            }

        }catch(Exception ignored){
        }

        // Matching ignores case, so "uphoto" and "UPHOTO" both map to 8. The numbers are used only
        // by the second switch below, so both switches have to change together when a type is
        // added.
        switch (sRecordType.toUpperCase()){
            case "CN":
                iTaskCode=0;
                break;
            case "DVIRN":
                iTaskCode=1;
                break;
            case "DVIRC":
                iTaskCode=2;
                break;
            case "PHOTO":
                iTaskCode=3;
                break;
            case "CU":
                iTaskCode=4;
                break;
            case "UP":
                iTaskCode=5;
                break;
            case "SIGPU":
                iTaskCode=6;
                break;
            case "SIGDEL":
                iTaskCode=7;
                break;
            case "UPHOTO":
                iTaskCode=8;
                break;
            case "MESSAGE":
                iTaskCode=9;
                break;
            case "JOBS":
                iTaskCode=10;
                break;
            case "LOGS":
                iTaskCode=11;
                break;
            case "JOBSTATUP":
                iTaskCode=12;
                break;
            case "ORDERPU":
                iTaskCode=13;
                break;
            default:
                // Unknown types fall to the default case, which logs even when debug mode is off.
                iTaskCode=-1;
                break;
        }

        switch (iTaskCode){
            case 0: //New Comm Message upload
                // This trace is debug-only. The exception log in the catch is written whatever the
                // debug setting.
                if(debug_mode){
                    DBLogs.insert("Sync New Comm Messages", "SyncIntentService.onHandleIntent.CN", oContext, sDBName, iVersionVal);
                }
                try {
                    syncCommNew(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.CN", oContext, sDBName, iVersionVal);
                }
                break;
            case 1: //New DVIRN upload
                if(debug_mode){
                    DBLogs.insert("Sync New DVIR", "SyncIntentService.onHandleIntent.DVIRN", oContext, sDBName, iVersionVal);
                }
                try {
                    syncDVIRN(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.DVIRN", oContext, sDBName, iVersionVal);
                }
                break;
            case 2: //complete DVIRC upload
                if(debug_mode){
                    DBLogs.insert("Sync Completed DVIR", "SyncIntentService.onHandleIntent.DVIRC", oContext, sDBName, iVersionVal);
                }
                try {
                    syncDVIRC(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.DVIRC", oContext, sDBName, iVersionVal);
                }
                break;
            case 3: //DVIR Photo Sync
                if(debug_mode){
                    DBLogs.insert("Upload a DVIR Photo", "SyncIntentService.onHandleIntent.syncDVIRFile", oContext, sDBName, iVersionVal);
                }
                try {
                    syncDVIRFile(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.PHOTO", oContext, sDBName, iVersionVal);
                }
                break;
            case 4: //New Communication Completed Update
                if(debug_mode){
                    DBLogs.insert("Update Comm Message", "SyncIntentService.onHandleIntent.CU", oContext, sDBName, iVersionVal);
                }
                try {
                    syncCommStatus(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.CU", oContext, sDBName, iVersionVal);
                }
                break;
            case 5: //Profile Update
                if(debug_mode){
                    DBLogs.insert("Update User Profile", "SyncIntentService.onHandleIntent.UP", oContext, sDBName, iVersionVal);
                }
                try {
                    syncUserProfile(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.UP", oContext, sDBName, iVersionVal);
                }
                break;
            case 6: //Upload Pickup Signature file
                if(debug_mode){
                    DBLogs.insert("Upload PickUp Signature File", "SyncIntentService.onHandleIntent.SIGUP", oContext, sDBName, iVersionVal);
                }
                try {
                    syncSigFile(sRecID, sID, "PU");
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.SIGUP", oContext, sDBName, iVersionVal);
                }
                break;
            case 7: //Delivery Signature File upload
                if(debug_mode){
                    DBLogs.insert("Delete User Signature File", "SyncIntentService.onHandleIntent.SIGDEL", oContext, sDBName, iVersionVal);
                }
                try {
                    syncSigFile(sRecID, sID, "DEL");
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.SIGDEL", oContext, sDBName, iVersionVal);
                }
                break;
            case 8: //Upload User Picture
                if(debug_mode){
                    DBLogs.insert("Upload User Photo", "SyncIntentService.onHandleIntent.UPHOTO", oContext, sDBName, iVersionVal);
                }
                try {
                    syncUserFile(sRecID, sID);
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.UPHOTO", oContext, sDBName, iVersionVal);
                }
                break;
            case 9: //Sync Communications table
                if(debug_mode){
                    DBLogs.insert("Sync Messages With Server", "SyncIntentService.onHandleIntent.MESSAGE", oContext, sDBName, iVersionVal);
                }
                try {
                    SyncMessages.getMessages();
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.MESSAGE", oContext, sDBName, iVersionVal);
                }
                break;
            case 10: //Sync Jobs table
                if(debug_mode){
                    DBLogs.insert("Sync Jobs With Server", "SyncIntentService.onHandleIntent.JOBS", oContext, sDBName, iVersionVal);
                }
                // Jobs are fetched and stored before the queued job tasks are synced. If getJobs
                // throws, syncJobs is skipped for this intent.
                try {
                    //Get the jobs and write them to the database
                    SyncJobs.getJobs();
                    //Now sync the jobs that are in the sync task table
                    SyncJobs.syncJobs();
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.JOBS", oContext, sDBName, iVersionVal);
                }
                break;

            case 11:
                //Sync LOGS data
                if(debug_mode){
                    DBLogs.insert("Upload Device Logs To Server", "SyncIntentService.onHandleIntent.LOGS", oContext, sDBName, iVersionVal);
                }
                try {
                    syncLogs();
                }catch (Exception ex){
                    DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.onHandleIntent.LOGS", oContext, sDBName, iVersionVal);
                }
                break;

            case 12:
                //Sync job status updates
                if(debug_mode){
                    DBLogs.insert("Modify Job Status", "SyncIntentService.onHandleIntent.JOBSTATUP", oContext, sDBName, iVersionVal);
                }
                // There is no try here. A non-SUCCESS reply is handled inside by re-queuing the
                // task, but a thrown exception passes out of onHandleIntent instead of going to
                // DBLogs.
                syncJobStatusUpdate(sRecID, sID);
                break;

            case 13:
                //Sync order pickup
                if(debug_mode){
                    DBLogs.insert("Order Pickup", "SyncIntentService.onHandleIntent.ORDERUP", oContext, sDBName, iVersionVal);
                }
                syncOrderPickup(sRecID, sID);
                break;

            default:
                DBLogs.insert("Default case statement", "SyncIntentService.onHandleIntent.default", oContext, sDBName, iVersionVal);
                break;
        }
    }

    /**
     * getGMTDataTime
     * @return - The current time in GMT
     */
    private String getGMTDataTime(){
        // The returned text is what SyncTasks.update stores as DateTimeCompleted.
        String sRetVal;
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = oContext;
        sRetVal = oDateConvertClass.GMTTimestamp();
        return sRetVal;
    }

    /**
     * syncCommNew - Sync the completed record from SyncTable.RecID
     * @param sInRecID - RecID
     * @param sInID - SyncTasks ID
     */
    private void syncCommNew(String sInRecID, String sInID){
        //Data objects
        CommunicationsClass communicationClass = new CommunicationsClass();
        // The read runs outside the try below, so an exception from it reaches the catch in
        // onHandleIntent. The SyncTasks row is marked complete only when sendMessage returns true;
        // otherwise the row is left unchanged.
        MessagesClass messagesClass = new MessagesClass();

        //setup and call Sync classes
        communicationClass.oContext = oContext;
        //Read in a specific communication messages
        messagesClass = communicationClass.read(sInRecID);
        //Try to send the message to the server
        try {
            // SyncMessages keeps its context in a static field, so it is set on every call before
            // sending.
            SyncMessages.oContext = oContext;
            if (SyncMessages.sendMessage(messagesClass)) {
                //The message has been successfully synced to the server, update the SyncTasks record so it doesnt happen again
                SyncTasks.update("1", sCurrentDateTime, sInID);
            }
        } catch (Exception ex){
            //Something went wrong with the sync
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncCommNew", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * UpdNewDVIR - Update the new DVIR
     * @param sInRecID
     */
    private void syncDVIRN(String sInRecID, String sInID){
        try {
            //Try to sync the DVIR with the server
            SyncDVIR.oContext = oContext;
            SyncDVIR.sDVIRNum = sInRecID;
            // RecID is the DVIR number here. Only a true result marks the task complete; false
            // leaves the row as it was.
            if(SyncDVIR.updNewDVIR()){
                //The DVIR synced without issue, now update the SyncTasks table to reflect this change
                SyncTasks.update("1", sCurrentDateTime, sInID);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncDVIRN", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncDVIRC -- Upload the completed DVIR info and update the synctask table
     */
    private void syncDVIRC(String sInRecID, String sInID){
        try {
            //sync the completed DVIR
            SyncDVIR.oContext = oContext;
            SyncDVIR.sDVIRNum = sInRecID;
            // This follows the same rule as syncDVIRN, but for the completed DVIR upload.
            if(SyncDVIR.updCompletedDVIR()){
                //The DVIR synced without issue, now update the SyncTasks table to reflect this change
                SyncTasks.update("1", sCurrentDateTime, sInID);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncDVIRC", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncDVIRFile -- Upload the File associated to an existing DVIR Record
     */
    private void syncDVIRFile(String sFileName, String sID){
        // All SyncFiles fields are static and shared with syncSigFile and syncUserFile, so every
        // one of them is set again before each upload.

        //Call the file sync web service
        SyncFiles.oContext = oContext;
        //Setup the path
        File fPath = new File(Environment.getExternalStorageDirectory() + "/tis");
        //Setup the name
        SyncFiles.fFilePath = fPath;
        //Set the type of upload file
        SyncFiles.sFileType = "dvirFile";
        //Set the webservice name
        SyncFiles.sWebServiceName = "UploadDVIRPic.php";

        // RecID carries the file name, looked up under the tis folder of external storage.
        SyncFiles.sFileName = sFileName;
        //Try to upload the file
        try {

            //Attempt to upload the file
            if(SyncFiles.uploadFile()){
                //uploadFile worked. Update the synctasks table
                SyncTasks.update("1", sCurrentDateTime, sID);
            } //End upload worked if
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncDVIRFile", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncCommStatus - send a new status update for a specific message
     * @param sInRecID - ID in the communications table
     * @param sInID - SyncTasks ID
     */
    private void syncCommStatus(String sInRecID, String sInID){
        //Data objects
        CommunicationsClass communicationClass = new CommunicationsClass();
        MessagesClass messagesClass = new MessagesClass();

        //Setup and call Sync classes
        communicationClass.oContext = oContext;
        //Read in a specific communication messages
        messagesClass = communicationClass.read(sInRecID);

        //Try to send the message to the server
        try {
            SyncMessages.oContext = oContext;
            //Call the communication class to send the status update
            if (SyncMessages.sendUpdStatus(messagesClass)) {
                //The message has been successfully synced to the server, update the SyncTasks record so it doesnt happen again
                SyncTasks.update("1", sCurrentDateTime, sInID);
            }
        } catch (Exception ex){
            //Something went wrong with the sync
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncCommStatus", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncUserProfile -- Update the user profile record with the remote sync server
     */
    private void syncUserProfile(String sInRecID, String sInID){
        Boolean bRetValue = false;

        try {
            //Try to sync the user profile
            bRetValue = SyncUsers.updProfile(sInRecID);
            if(bRetValue){
                //The user profile synced without issue, now update the SyncTasks table to reflect this change
                SyncTasks.update("1", sCurrentDateTime, sInID);
            }
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncUserProfile", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncSigFile -- Upload a single signature file
     * @param sFileName - filename
     * @param sID - SyncTasks ID
     */
    private void syncSigFile(String sFileName, String sID, String sType){
        //Directory object
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the directory if it is missing. Signatures are read from this app-private
        // directory, not from external storage like the DVIR and user photos.
        File directory = cw.getDir(this.getResources().getString(R.string.externalDir), Context.MODE_PRIVATE);

        //Call the file sync web service
        SyncFiles.sFileName = sFileName;
        SyncFiles.sFileType = "signature";
        SyncFiles.sWebServiceName = "UploadSigFiles.php";
        SyncFiles.fFilePath = directory;
        SyncFiles.oContext = oContext;
        //Try to upload the file
        try {
            //Attempt to upload the file
            if(SyncFiles.uploadFile()){
                //File upload worked, now update the status
                String sPUDelStatus;

                // Any type other than "PU" is reported as delivered. The task is marked complete
                // only when both the upload and the status update succeed. If only the upload
                // works, the row stays incomplete.
                if(sType.equals("PU")){
                    //Pickup signature, set the status as such
                    sPUDelStatus = "Picked up";
                }else{
                    //Otherwise set as delivered
                    sPUDelStatus = "Delivered";
                }

                // Now update the status
                String sJobID = sFileName.substring(sFileName.lastIndexOf("_")+1, sFileName.indexOf("."));
                // The job ID above is the text between the last underscore and the first dot of
                // the file name; for example, "sig_PU_1234.png" gives "1234". A name with no dot,
                // or whose first dot comes before its last underscore, makes substring throw into
                // the catch below. If no UserID is stored, "No Value" is sent.
                SharedPreferences pm = getSharedPreferences("TISSharedPrefs", MODE_PRIVATE);
                String sUserID = pm.getString("UserID", "No Value");

                //Call the update status service
                if(SyncFiles.updateStatus(sJobID, sUserID, sPUDelStatus)){
                    //The status was updated without issue, now update the SyncTasks table to reflect this change
                    SyncTasks.update("1", sCurrentDateTime, sID);
                }

            }//End upload worked if
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncSigFile", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncUserFile -- Upload the User Pictures File
     */
    private void syncUserFile(String sFileName, String sID){

        //Call the file sync web service
        SyncFiles.oContext = oContext;
        //Setup the path
        File fPath = new File(Environment.getExternalStorageDirectory() + "/tis");
        //Setup the name
        SyncFiles.fFilePath = fPath;
        //Set the type of upload file
        SyncFiles.sFileType = "UserFile";
        //Set the webservice name
        SyncFiles.sWebServiceName = "UploadUserPic.php";

        // RecID carries the file name, looked up in the same external tis folder as the DVIR
        // photos.
        SyncFiles.sFileName = sFileName;
        //Try to upload the file
        try {

            //Attempt to upload the file
            if(SyncFiles.uploadFile()){
                //uploadFile worked. Update the synctasks table
                SyncTasks.update("1", sCurrentDateTime, sID);
            } //End upload worked if
        } catch (Exception ex){
            ex.printStackTrace();
            DBLogs.insert("Exception:" + ex.toString(), "SyncIntentService.syncUserFile", oContext, sDBName, iVersionVal);
        }
    }

    /**
     * syncLogs - upload the local device logs to the remote server
     */
    private void syncLogs(){
        // No SyncTasks row is updated for a log upload, whatever the outcome.
        TISCommon.uploadLogs(oContext);
    }

    /**
     * syncJobStatusUpdate - Modify the existing job status with the new data
     * @param sRecID - The recid from the syncs tasks table
     * @param sID - The id of the sync task record
     */
    private void syncJobStatusUpdate(String sRecID, String sID){
        //Call the webservice class and handle the connection
        SyncJson oSyncJobStatus = new SyncJson();
        oSyncJobStatus.oContext = oContext;
        // For this type RecID holds the request payload itself, handed to SyncJson as sendString.
        oSyncJobStatus.sendString = sRecID;
        // Only a reply equal to SUCCESS, ignoring case, completes the task. Anything else sets
        // Queued back to "0" with an empty queue time, so the row is counted again by
        // SyncTasks.getNumRecs and getNexRec.
        oSyncJobStatus.webserviceName = "updJobStatusWS.php";
        //Call the send method
        String sResponse = oSyncJobStatus.SyncData();

        //Check the response
        if(sResponse.toUpperCase().equals("SUCCESS")){
            //The status change succeeded. Update synctasks
            SyncTasks.update("1", sCurrentDateTime, sID);
        }else{
            //The status change failed. Update the synctasks record mark as queued = 0 to reattempt later.
            SyncTasks.updatequeued("0", "", sID);
        }
    }

    /**
     * syncOrderPickup - Send the order pickup/delivery status update
     * @param sRecID - The recid from the syncs tasks table
     * @param sID - The id of the sync task record
     */
    private void syncOrderPickup(String sRecID, String sID){
        //Call the webservice class and handle the connection
        SyncJson oSyncOrderPickup = new SyncJson();
        oSyncOrderPickup.oContext = oContext;
        oSyncOrderPickup.sendString = sRecID;
        // This uses the same payload and retry rule as syncJobStatusUpdate, sent to the
        // pickup/delivery status service.
        oSyncOrderPickup.webserviceName = "UpdPUDelStatusWS.php";
        //Call the send method
        String sResponse = oSyncOrderPickup.SyncData();

        //Check the response
        if(sResponse.toUpperCase().equals("SUCCESS")){
            //The status change succeeded. Update synctasks
            SyncTasks.update("1", sCurrentDateTime, sID);
        }else{
            //The status change failed. Update the synctasks record mark as queued = 0 to reattempt later.
            SyncTasks.updatequeued("0", "", sID);
        }
    }
}
