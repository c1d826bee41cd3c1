package com.selvavel.tis;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateConvertClass {

    /**
     * ***********************************************************************************
     *
     * Description:	Date Convert class - Converts string date to or from GMT
     * ***********************************************************************************
     */


    private static String[] DateFormats = {"MM/dd/yyyy HH:mm","MM/dd/yyyy hh:mm aa", "dd/MM/yyyy HH:mm","dd/MM/yyyy hh:mm aa" };
    private static final int iVersionVal = 1;
    private static final String sDBName = "TIS.db";

    public Context oContext = null;


    public String GMTToLocal(String sDate){
        Integer iFormat;
        try {
            DBParameters oDBParameters = new DBParameters();
            String sFormat = oDBParameters.readParameter("DateFormat", oContext, sDBName, iVersionVal);
            iFormat = Integer.parseInt(sFormat);
        }
        catch (Exception ex) {
            iFormat = 0;
            DBLogs.insert("Date Pref Exception: " + ex.toString(), "DateConvertClass.GMTToLocal(1)", oContext,sDBName, iVersionVal);
        }

        String sReturnDate;
        try {

            //create SimpleDateFormat object with source string date format
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //parse the string into Date object
            long lEpochGMT = sdf.parse(sDate).getTime();

            //use the device's default time zone
            TimeZone tz =  TimeZone.getDefault();

            //create Calendar instance
            Calendar cal = GregorianCalendar.getInstance(tz);
            cal.setTimeInMillis(lEpochGMT);

            //offset of the local time zone from GMT on the date given
            int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

            //now get the time in milliseconds that will give you local time in milliseconds
            long lEpochLocal = lEpochGMT + offsetInMillis;


            //create SimpleDateFormat object with desired date format
            SimpleDateFormat sdfLocal = new SimpleDateFormat(DateFormats[iFormat]);

            //format the date into the desired format
            sReturnDate = sdfLocal.format(new Date(lEpochLocal));

        }
        catch (ParseException ex) {
            DBLogs.insert("Date Exception: " + ex.toString(), "DateConvertClass.GMTToLocal(2)", oContext,sDBName, iVersionVal);
            sReturnDate = "Invalid";
        }

        return sReturnDate;

    }


    public String LocalToGMT(String sDate) {
        Integer iFormat;
        try {
            DBParameters oDBParameters = new DBParameters();
            String sFormat = oDBParameters.readParameter("DateFormat", oContext, sDBName, iVersionVal);
            iFormat = Integer.parseInt(sFormat);
        }
        catch (Exception ex) {
            iFormat = 0;
            DBLogs.insert("Date Pref Exception: " + ex.toString(), "DateConvertClass.LocalToGMT(1)", oContext,sDBName, iVersionVal);
        }

        String sReturnDate;
        try {
            //parse the string into Date object
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormats[iFormat]  );
            long lEpochLocal = sdf.parse(sDate).getTime();

            //use the device's default time zone
            TimeZone tz = TimeZone.getDefault();

            //create Calendar instance
            Calendar cal = GregorianCalendar.getInstance(tz);
            cal.setTimeInMillis(lEpochLocal);
            int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

            //subtract the offset to get GMT time in milliseconds
            long lEpochGMT = lEpochLocal - offsetInMillis;

            //create SimpleDateFormat object with desired date format
            SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            //format the date into the desired format
            sReturnDate= sdfGMT.format(new Date(lEpochGMT));


        }
        catch (ParseException ex) {
            DBLogs.insert("Date Exception: " + ex.toString(), "DateConvertClass.LocalToGMT(2)", oContext,sDBName, iVersionVal);
            sReturnDate = "Invalid";
        }

        return sReturnDate;

    }


    public String GMTTimestamp() {
        Date oDate = new Date();
        //Convert into milliseconds
        long lEpochLocal = oDate.getTime();

        //use the device's default time zone
        TimeZone tz = TimeZone.getDefault();

        //create Calendar instance
        Calendar cal = Calendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        //subtract the offset from the local time in milliseconds
        long lEpochGMT = lEpochLocal - offsetInMillis;

        //create SimpleDateFormat object with desired date format
        SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //format the date into the desired format
        return sdfGMT.format(new Date(lEpochGMT));
    }

}
