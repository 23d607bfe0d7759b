/*
 * Backs a ListView with UserInfo rows. A row layout is inflated only when no recycled row is
 * given, and its four text fields are refilled on every call.
 */
package com.melvotra.wypassengergd.recycle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.model.UserInfo;

import java.util.ArrayList;

/**
 * Rows of an info list: title, description, price with its unit, and tag.
 */
public class ItemListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final, because setItems swaps in a whole new list.
     */
    private ArrayList<UserInfo> items;

    public ItemListAdapter(Context context, ArrayList<UserInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<UserInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(context, R.layout.item_list, null);
        UserInfo item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.tv_descript)).setText(item.getDescription());
        ((TextView) view.findViewById(R.id.tv_price)).setText("￥" + item.getPrice() + item.getUnit());
        ((TextView) view.findViewById(R.id.tv_tag)).setText(item.getTag());
        return view;
    }
}
