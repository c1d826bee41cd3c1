/*
 * Binds Messages objects to list rows. createHolder finds four TextViews and builds a
 * MessageViewHolder, and bindHolder writes the date, text, status and sender into them. Messages
 * whose status is exactly New are drawn in bold, and all others in normal weight.
 */
package com.selvavel.tis;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.selvavel.tis.objects.Messages;

import java.util.List;

public class MessageListTextViewListAdapter extends TextViewListAdapter<Messages> {

    private Context context;
    private long ownerPartyId;

    public MessageListTextViewListAdapter(Context context, int viewid, List<Messages> objects) {
        super(context, viewid, objects);
        this.context = context;
    }

    @Override
    protected void bindHolder(ViewHolder holder) {
        MessageViewHolder messagesHolder = (MessageViewHolder) holder;
        Messages message = (Messages) messagesHolder.data;

        // Both branches set the typeface, because a holder can later be bound to a different
        // message; without the normal branch, a row that once showed a New message would stay
        // bold. The check is case-sensitive, so a status of new is not bold. The text size is 16
        // in both cases.
        if(message.sMsgStatus.equals("New")){
            messagesHolder.message.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            messagesHolder.message.setTextSize(16.0f);
            messagesHolder.status.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            messagesHolder.status.setTextSize(16.0f);
            messagesHolder.from.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            messagesHolder.from.setTextSize(16.0f);
            messagesHolder.date.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            messagesHolder.date.setTextSize(16.0f);
        }
        else {
            messagesHolder.message.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            messagesHolder.message.setTextSize(16.0f);
            messagesHolder.status.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            messagesHolder.status.setTextSize(16.0f);
            messagesHolder.from.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            messagesHolder.from.setTextSize(16.0f);
            messagesHolder.date.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            messagesHolder.date.setTextSize(16.0f);
        }

        messagesHolder.date.setText(message.sMsgDate);
        messagesHolder.message.setText(message.sMessage);
        messagesHolder.status.setText(message.sMsgStatus);
        messagesHolder.from.setText(message.sFromUserFullName);
    }

    protected ViewHolder createHolder(View v){
        TextView from = (TextView) v.findViewById(R.id.tvFrom);
        TextView date  = (TextView) v.findViewById(R.id.tvDate);
        TextView status = (TextView) v.findViewById(R.id.tvStatus);
        TextView message = (TextView) v.findViewById(R.id.tvMSG);
        // Arguments go in the order date, from, status, message to match MessageViewHolder's
        // constructor, not the order of the lookups above.
        MessageViewHolder messagesHolder = new MessageViewHolder(date, from, status,message);

        return messagesHolder;
    }
}
