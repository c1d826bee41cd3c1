/*
 * Pairs a job status id with its name, both held as strings.
 */
package com.selvavel.tis;

public class JobStatusType {
    public String id;
    public String name;

}
