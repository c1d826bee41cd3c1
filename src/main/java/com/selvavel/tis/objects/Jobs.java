/*
 * Holds one job as public string fields: ids, manifest and container numbers, importer, pickup and
 * delivery addresses with date-times, status id and name, and user name. JobTracking reads
 * job_num, job_status_id and username from it.
 */
package com.selvavel.tis.objects;

public class Jobs {

    public String job_id;
    public String job_num;
    public String assigned_id;
    public String manifest_num;
    public String container_num;
    public String importer_id;
    public String importer_name;
    public String pickup_date_time;
    public String pickup_address_line1;
    public String pickup_address_line2;
    public String pickup_city;
    public String pickup_state;
    public String pickup_postal_code;
    public String delivery_date_time;
    public String delivery_address_line1;
    public String delivery_address_line2;
    public String delivery_city;
    public String delivery_state;
    public String delivery_postal_code;
    public String job_status_id;
    public String status_name;
    public String date_time;
    public String username;
    public String pickup_order_doc_name;

}
