/*
 * Loads a job whose job_status_id is 4 from the local Jobs table into a Jobs object. It uses the
 * same open, select and close sequence through TISDBHelper as the other readers, and the caller
 * must set oContext first. Columns are copied by position from a select *, so the indexes depend
 * on the table's column order rather than on a written column list.
 */
package com.selvavel.tis;

import android.content.Context;
import android.util.Log;

import com.selvavel.tis.objects.Jobs;

import java.io.IOException;
import java.util.ArrayList;

public class JobClass {
    /**
     * This is static, so all instances share it, and each call to read replaces its contents.
     */
    private static ArrayList<ArrayList<String>> jobArray;
    private static final String sDBName = "TIS.db";
    public Context oContext;

    /**
     * When no job has status 4, a new Jobs is returned with its fields untouched; when several do,
     * each row overwrites the fields in turn, so the last row's values are returned.
     */
    public Jobs read() {
        Jobs oRtnVal = new Jobs();

        // ------------------------------------------- Open DB
        TISDBHelper oDB = new TISDBHelper(oContext, sDBName, null, 1);

        try {
            oDB.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        oDB.openDataBase();

        // ------------------------------------------- Select from DB
        String sSQL = "Select * ";
        sSQL = sSQL + "from Jobs ";
        sSQL = sSQL + "where job_status_id =  4";
        Log.d("sSQL", sSQL);


        jobArray = oDB.selectRecordsFromDBList(sSQL, null);

        try {
            oDB.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // If we read records, copy them into data structure to return
        if (jobArray.size() > 0) {
            for (ArrayList<String> sValue : jobArray) {
                // Indexes 0 and 22 are not copied. Adding or moving a column in the Jobs table
                // shifts every later index, and the mapping below would then fill fields from the
                // wrong columns.
                oRtnVal.job_id = sValue.get(1);
                oRtnVal.date_time = sValue.get(2);
                oRtnVal.job_status_id = sValue.get(3);
                oRtnVal.status_name =  sValue.get(4);
                oRtnVal.assigned_id =  sValue.get(5);
                oRtnVal.manifest_num = sValue.get(6);
                oRtnVal.container_num = sValue.get(7);
                oRtnVal.delivery_address_line1 = sValue.get(8);
                oRtnVal.delivery_address_line2 = sValue.get(9);
                oRtnVal.delivery_city = sValue.get(10);
                oRtnVal.delivery_state = sValue.get(11);
                oRtnVal.delivery_postal_code = sValue.get(12);
                oRtnVal.pickup_address_line1 = sValue.get(13);
                oRtnVal.pickup_address_line2 = sValue.get(14);
                oRtnVal.pickup_city =  sValue.get(15);
                oRtnVal.pickup_state =  sValue.get(16);
                oRtnVal.pickup_postal_code =  sValue.get(17);
                oRtnVal.username = sValue.get(18);
                oRtnVal.importer_id =  sValue.get(19);
                oRtnVal.importer_name = sValue.get(20);
                oRtnVal.job_num =  sValue.get(21);
                oRtnVal.pickup_date_time =  sValue.get(23);
                oRtnVal.delivery_date_time =  sValue.get(24);
            }
        }

        return oRtnVal;
    }

}
