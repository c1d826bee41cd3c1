package com.selvavel.tis.syncClasses;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.selvavel.tis.DBLogs;
import com.selvavel.tis.DateConvertClass;
import com.selvavel.tis.TISDBHelper;
import com.selvavel.tis.objects.MessagesClass;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the messages addressed to sUserName into the Messages table, and sends composed messages
 * and status changes (Read / Delete) to the server. oContext must be set before any call, and
 * sUserName before getMessages().
 */
public class SyncMessages {

    public static Context oContext;
    public static String sUserName;
    private static final String sDBName = "TIS.db";
    private static final int iVersionVal = 1;

    /**
     * getMessages - store the user's messages newer than the highest MsgID already stored, with the server's status
     */
    public static void getMessages() throws Exception {
        String data = "&" + URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(sUserName, "UTF-8");
        data += "&" + URLEncoder.encode("lastId", "UTF-8") + "=" + lastMsgIdSync();

        String sReply = SyncJobs.postForm(oContext, "msgSync.php", data);

        TISDBHelper oDB = SyncJobs.openDB(oContext);
        try {
            // After a network failure the reply is empty, the parse throws and nothing is stored.
            JSONArray jArray = new JSONArray(sReply);
            for (int iCounter = 0; iCounter < jArray.length(); iCounter++) {
                JSONObject json = jArray.getJSONObject(iCounter);
                ContentValues oValues = new ContentValues();
                oValues.put("MsgID", json.getString("id"));
                oValues.put("FromUserName", json.getString("from_user_name"));
                oValues.put("FromUserFullName", json.getString("from_user_full_name"));
                oValues.put("ToUserName", json.getString("to_user_name"));
                oValues.put("ToUserFullName", json.getString("to_user_full_name"));
                oValues.put("MsgDate", json.getString("msg_date"));
                oValues.put("Title", json.getString("title"));
                oValues.put("Message", json.getString("message"));
                oValues.put("MsgStatus", json.getString("status"));
                try {
                    oDB.insertRecordsInDB("Messages", null, oValues);
                } catch (Exception sqlEx) {
                    DBLogs.insert("SQL exception: " + sqlEx.toString(), "SyncMessages.getMessages", oContext, sDBName, iVersionVal);
                }
            }
        } catch (Throwable t) {
            Log.d("getMessages():", t.toString());
        } finally {
            oDB.close();
        }
    }

    /**
     * lastMsgIdSync - the highest MsgID stored for sUserName, 0 when there is none
     */
    private static int lastMsgIdSync() {
        int iRtnVal = 0;
        TISDBHelper oDB = SyncJobs.openDB(oContext);
        ArrayList<ArrayList<String>> sStringList = oDB.selectRecordsFromDBList(
                "select max(cast(MsgID as integer)) from Messages where lower(ToUserName) = lower(?)", new String[]{sUserName});
        oDB.close();

        for (ArrayList<String> tempList : sStringList) {
            try {
                iRtnVal = Integer.parseInt(tempList.get(0));
            } catch (Exception ex) {
                iRtnVal = 0;
            }
        }
        return iRtnVal;
    }

    /**
     * sendMessage - send a composed message
     * @return - true when the server replies SUCCESS
     */
    public static boolean sendMessage(MessagesClass oMessage) throws Exception {
        // read() gives MsgDate in the local display format; the server takes GMT
        DateConvertClass oDateConvertClass = new DateConvertClass();
        oDateConvertClass.oContext = oContext;

        JSONObject oMsg = new JSONObject();
        oMsg.put("FromUserName", sVal(oMessage.FromUserName));
        oMsg.put("FromUserFullName", sVal(oMessage.FromUserFullName));
        oMsg.put("ToUserName", sVal(oMessage.ToUserName));
        oMsg.put("ToUserFullName", sVal(oMessage.ToUserFullName));
        oMsg.put("MsgDate", oDateConvertClass.LocalToGMT(oMessage.MsgDate));
        oMsg.put("Title", sVal(oMessage.Title));
        oMsg.put("Message", sVal(oMessage.Message));
        return SyncJobs.sendJson(oContext, oMsg.toString(), "insMsgWS.php");
    }

    /**
     * sendUpdStatus - send the new status (Read / Delete) of a message, by its MsgID
     * @return - true when the server replies SUCCESS
     */
    public static boolean sendUpdStatus(MessagesClass oMessage) throws Exception {
        JSONObject oMsg = new JSONObject();
        oMsg.put("MsgID", sVal(oMessage.MsgID));
        oMsg.put("MsgStatus", sVal(oMessage.MsgStatus));
        // the recipient is the user whose copy changed
        oMsg.put("UserName", sVal(oMessage.ToUserName));
        return SyncJobs.sendJson(oContext, oMsg.toString(), "updMsgStatusWS.php");
    }

    // A null value would drop the key from the JSON, so it is sent as ""
    private static String sVal(String sIn) {
        return sIn == null ? "" : sIn;
    }
}
