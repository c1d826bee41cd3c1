/*
 * Holds one message's sender full name, date, id, text and status as strings.
 */
package com.selvavel.tis.objects;

public class Messages {

    public String sFromUserFullName;
    public String sMsgDate;
    public String sMsgID;
    public String sMessage;
    public String sMsgStatus;

}
