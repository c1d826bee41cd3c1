/*
 * Keeps the four TextViews of one message row, in the order date, from, status, message that the
 * constructor receives them.
 */
package com.selvavel.tis;

import android.widget.TextView;

public class MessageViewHolder extends TextViewListAdapter.ViewHolder{

    TextView date;
    TextView from;
    TextView status;
    TextView message;

    public MessageViewHolder(TextView msgDate, TextView msgFrom, TextView msgStatus, TextView msgMessage) {
        date = msgDate;
        from = msgFrom;
        status = msgStatus;
        message = msgMessage;

    }
}
