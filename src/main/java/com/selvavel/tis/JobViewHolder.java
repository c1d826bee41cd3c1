/*
 * Keeps the six TextViews of one job row so that JobListTextViewListAdapter can fill them without
 * looking them up again. The constructor only stores the views it receives.
 */
package com.selvavel.tis;

import android.widget.TextView;

public class JobViewHolder extends TextViewListAdapter.ViewHolder{

    TextView jobid;
    TextView date;
    TextView importerName;
    TextView status;
    TextView manifest;
    TextView container;

    public JobViewHolder(TextView JobID, TextView JobDate, TextView JobImporterName, TextView JobStatus, TextView JobManifest, TextView JobContainer) {
        jobid = JobID;
        date = JobDate;
        importerName = JobImporterName;
        status = JobStatus;
        manifest = JobManifest;
        container = JobContainer;
    }


}
