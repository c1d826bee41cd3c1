/*
 * Holds one DVIR as public string fields: driver, truck and trailer numbers, location, mileages,
 * completion flag, remarks and date-time.
 */
package com.selvavel.tis.objects;

public class DVIR {

    public String DVIRNo;
    public String DriverNo;
    public String TruckNo;
    public String TrailerNo;
    public String Location;
    public String BeginMileage;
    public String EndMileage;
    public String OutOfStateMileage;
    public String CompletedDVIR;
    public String Remarks;
    public String DVIRDateTime;

}
