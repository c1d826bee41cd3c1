/*
 * Binds Jobs objects to list rows. createHolder finds six TextViews and wraps them in a
 * JobViewHolder, and bindHolder copies the job number, pickup time, importer name, status,
 * manifest and container into them, coloring the status cell by status name.
 */
package com.selvavel.tis;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvavel.tis.objects.Jobs;

import java.util.List;

public class JobListTextViewListAdapter extends TextViewListAdapter<Jobs> {

    private Context context;
    /**
     * Keeps only the holder most recently built by createHolder; bindHolder works on the holder it
     * is given instead.
     */
    private ViewHolder jobsHolder;
    private long ownerPartyId;

    public JobListTextViewListAdapter(Context context, int viewid, List<Jobs> objects) {
        super(context, viewid, objects);
        this.context = context;
    }

    @Override
    protected void bindHolder(ViewHolder holder) {
        JobViewHolder jobsHolder = (JobViewHolder) holder;
        Jobs job = (Jobs) jobsHolder.data;
        jobsHolder.jobid.setText(job.job_num);
        jobsHolder.date.setText(job.pickup_date_time);
        jobsHolder.importerName.setText(job.importer_name);

        // Matching uses the lower-cased name, so Paused or PAUSED gives yellow and any casing of
        // active gives green. Every other status, including an empty one, uses the LightGray color
        // resource, and a null status_name would throw here.
        switch (job.status_name.toLowerCase()) {
            case "paused":
                jobsHolder.status.setBackgroundColor(0xffffff00);
                break;
            case "active":
                jobsHolder.status.setBackgroundColor(0xff00ff00);
                break;
            default:
                jobsHolder.status.setBackgroundResource(R.color.LightGray);
                break;
        }

        jobsHolder.status.setText(job.status_name);
        jobsHolder.manifest.setText(job.manifest_num);
        jobsHolder.container.setText(job.container_num);
    }

    protected ViewHolder createHolder(View v) {

        TextView jobid = (TextView) v.findViewById(R.id.tvJobID);
        TextView date = (TextView) v.findViewById(R.id.tvJobDate);
        TextView importerName = (TextView) v.findViewById(R.id.tvImporterName);
        TextView status = (TextView) v.findViewById(R.id.tvJobStatus);
        TextView manifest = (TextView) v.findViewById(R.id.tvJobManifest);
        TextView container = (TextView) v.findViewById(R.id.tvJobContainer);
        jobsHolder = new JobViewHolder(jobid, date, importerName, status, manifest, container);

        return jobsHolder;
    }
}
