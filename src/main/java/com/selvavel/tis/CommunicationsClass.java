/*
 * Loads one row of the Messages table by its _id into a MessagesClass. It opens the local database
 * through TISDBHelper, runs a single select, closes the database and copies the columns by
 * position. The caller must set oContext before calling read, because both the database helper and
 * the date conversion use it.
 */
package com.selvavel.tis;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.objects.MessagesClass;

import java.io.IOException;
import java.util.ArrayList;

public class CommunicationsClass {
    /**
     * This is static, so every instance shares it, and read overwrites it on each call.
     */
    private static ArrayList<ArrayList<String>> messageArray;
    private static final String sDBName = "TIS.db";
    public Context oContext;

    /**
     * When no row matches, this returns a new MessagesClass with its fields untouched; if several
     * rows matched, the loop leaves the last row's values.
     */
    public MessagesClass read(String sRecID) {
        MessagesClass oRtnVal = new MessagesClass();

        // ------------------------------------------- Open DB
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        // ------------------------------------------- Select from DB
        String sSQL = "Select ToUserFullName, MsgStatus, MsgID, MsgDate, Title, Message, FromUserFullName, FromUserName, ToUserName, _id ";
        sSQL = sSQL + "from Messages ";
        // Single quotes in the id are doubled, so O'Brien becomes O''Brien and stays inside the
        // SQL string literal.
        sSQL = sSQL + " where _id =  '" + sRecID.replace("'", "''") + "'";
        Log.d("sSQL", sSQL);


        messageArray = oDB.selectRecordsFromDBList(sSQL, null);

        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // If we read records, copy them into data structure to return
        if (messageArray.size() > 0) {
            // The context is passed on because GMTToLocal reads the DateFormat parameter and
            // writes logs through it; a stored date that does not parse leaves MsgDate as the text
            // Invalid.
            DateConvertClass oDateConvert = new DateConvertClass();
            oDateConvert.oContext = this.oContext;

            for (ArrayList<String> sValue : messageArray) {
                // Indexes follow the order of the select list above, so reordering that list means
                // changing every index here.
                oRtnVal.ToUserFullName = sValue.get(0);
                oRtnVal.MsgStatus = sValue.get(1);
                oRtnVal.MsgID = sValue.get(2);
                oRtnVal.MsgDate = oDateConvert.GMTToLocal(sValue.get(3));
                oRtnVal.Title = sValue.get(4);
                oRtnVal.Message = sValue.get(5);
                oRtnVal.FromUserFullName = sValue.get(6);
                oRtnVal.FromUserName = sValue.get(7);
                oRtnVal.ToUserName = sValue.get(8);
                oRtnVal.id = sValue.get(9);

            }
        }

        return oRtnVal;
    }


}
