/*
 * Pairs a user name with a full name; the constructor takes the full name first and the user name
 * second.
 */
package com.selvavel.tis.objects;

public class MsgUser {

	public String UserName;
	public String UserFullName;

	public MsgUser(String sMsgUserFullName, String sMsgUserName)
	{
		this.UserName = sMsgUserName;
		this.UserFullName = sMsgUserFullName;
	}

	public String getUserName(){return UserName;}
	public String getUserFullName(){return UserFullName;}

}
