package com.selvavel.tis.objects;

/**
 * Holds one job tracking entry; SynJobTracking sends latitude as locid1 and longitude as logid2.
 */
public class JobTrackingClass {

    public String userid;
    public String jobNum;
    public String latitude;
    public String longitude;
    public String jobNote;
    public String jobStatus;
    public String date_time;

}
