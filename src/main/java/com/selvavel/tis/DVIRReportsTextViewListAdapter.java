/*
 * Fills one row of a DVIR report list. createHolder looks up four TextViews in the row layout, and
 * bindHolder writes a DVIR's date, completion flag, location and truck number into them. Rows
 * whose completion flag is not YES are tinted green and completed rows grey, so pending reports
 * stand out from finished ones.
 */
package com.selvavel.tis;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvavel.tis.objects.DVIR;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DVIRReportsTextViewListAdapter extends TextViewListAdapter<DVIR>{

    private Context context;
    /**
     * Holds only the most recently created holder; bindHolder uses its own local variable of the
     * same name, not this field.
     */
    private ViewHolder DVIRReportHolder;


    public DVIRReportsTextViewListAdapter(Context context, int viewid, List<DVIR> objects) {
        super(context, viewid, objects);
        this.context = context;
    }

    @Override
    protected void bindHolder(ViewHolder holder) {
        DVIRReportViewHolder DVIRReportHolder = (DVIRReportViewHolder) holder;
        DVIR DVIRReportItem = (DVIR) DVIRReportHolder.data;

        // Text in the pattern month name, day, year and 12-hour time with seconds is shown again
        // as month/day and hours:minutes with AM/PM, dropping the year and seconds. Month names
        // are parsed in the device's default locale, and text that does not parse is shown
        // unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa");
        try {
            Date convertedDate = dateFormat.parse(DVIRReportItem.DVIRDateTime);
            SimpleDateFormat viewFormat = new SimpleDateFormat("MM/dd hh:mm aa");
            DVIRReportHolder.DVIRDateTime.setText(viewFormat.format(convertedDate));
        } catch (ParseException e) {
            e.printStackTrace();
            DVIRReportHolder.DVIRDateTime.setText(DVIRReportItem.DVIRDateTime);
        }

        DVIRReportHolder.DVIRStatus.setText(DVIRReportItem.CompletedDVIR);
        DVIRReportHolder.Location.setText(DVIRReportItem.Location);
        DVIRReportHolder.TruckNo.setText(DVIRReportItem.TruckNo);

        // The comparison is made on the upper-cased text, so yes or Yes also count as completed; a
        // null CompletedDVIR would throw here.
        if (!DVIRReportItem.CompletedDVIR.toUpperCase().equals("YES")) {
            DVIRReportHolder.DVIRStatus.setBackgroundColor(0xff00ff00);
            DVIRReportHolder.DVIRDateTime.setBackgroundColor(0xff00ff00);
            DVIRReportHolder.Location.setBackgroundColor(0xff00ff00);
            DVIRReportHolder.TruckNo.setBackgroundColor(0xff00ff00);

        } else {
            DVIRReportHolder.DVIRStatus.setBackgroundColor(0xffcccccc);
            DVIRReportHolder.DVIRDateTime.setBackgroundColor(0xffcccccc);
            DVIRReportHolder.Location.setBackgroundColor(0xffcccccc);
            DVIRReportHolder.TruckNo.setBackgroundColor(0xffcccccc);
        }

    }

    /**
     * The four views are found by id in the inflated row layout and kept in a holder, so
     * bindHolder can fill them without searching again.
     */
    protected ViewHolder createHolder(View v){
        TextView DVIRStatus = (TextView) v.findViewById(R.id.tvDVIRReportComplete);
        TextView DVIRDateTime = (TextView) v.findViewById(R.id.tvDVIRReportDate);
        TextView Location = (TextView) v.findViewById(R.id.tvDVIRReportLocation);
        TextView TruckNo = (TextView) v.findViewById(R.id.tvDVIRReportTruckNo);
        DVIRReportHolder = new DVIRReportViewHolder(DVIRStatus, DVIRDateTime, Location, TruckNo);

        return DVIRReportHolder;
    }

    public class DVIRReportViewHolder extends ViewHolder {

        TextView DVIRStatus;
        TextView DVIRDateTime;
        TextView Location;
        TextView TruckNo;

        public DVIRReportViewHolder(TextView dvirStatus,TextView date, TextView location, TextView truckNo) {
            this.DVIRStatus = dvirStatus;
            this.DVIRDateTime = date;
            this.Location = location;
            this.TruckNo = truckNo;

        }
    }
}
