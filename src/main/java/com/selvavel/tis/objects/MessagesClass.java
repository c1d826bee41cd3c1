/*
 * Holds one message as strings: row id, sender and recipient user and full names, date, message
 * id, title, body and status.
 */
package com.selvavel.tis.objects;

public class MessagesClass {

    public String id;
    public String FromUserName;
    public String FromUserFullName;
    public String ToUserName;
    public String ToUserFullName;
    public String MsgDate;
    public String MsgID;
    public String Title;
    public String Message;
    public String MsgStatus;

}
