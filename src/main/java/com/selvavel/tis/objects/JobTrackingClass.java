package com.selvavel.tis.objects;

/**
 * Holds one job tracking entry; latitude goes in locid1 and longitude in logid2.
 */
public class JobTrackingClass {

    public String userid;
    public String jobNum;
    public String locid1;
    public String logid2;
    public String jobNote;
    public String jobStatus;
    public String date_time;

}
