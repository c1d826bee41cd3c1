package com.selvavel.tis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter whose rows are inflated from one layout; the subclass makes the holder of a row's
 * views and fills it from the row's item (holder.data).
 */
public abstract class TextViewListAdapter<T> extends ArrayAdapter<T> {

    private final int iLayout;

    public TextViewListAdapter(Context oContext, int iLayout, List<T> oItems) {
        super(oContext, iLayout, oItems);
        this.iLayout = iLayout;
    }

    protected abstract ViewHolder createHolder(View v);

    protected abstract void bindHolder(ViewHolder holder);

    @Override
    public View getView(int iPosition, View oView, ViewGroup oParent) {
        ViewHolder oHolder;
        if (oView == null) {
            oView = LayoutInflater.from(getContext()).inflate(iLayout, oParent, false);
            oHolder = createHolder(oView);
            oView.setTag(oHolder);
        } else {
            oHolder = (ViewHolder) oView.getTag();
        }
        oHolder.data = getItem(iPosition);
        bindHolder(oHolder);
        return oView;
    }

    // Holds a row's views and the row's item
    public static class ViewHolder {
        public Object data;
    }
}
