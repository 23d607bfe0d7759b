/*
 * Fills a recycling pager with one page per FormField, reusing a given page view instead of
 * inflating a new one. Each page is labelled with its field's hint, and its remark EditText is
 * handed to that field.
 */
package com.melvotra.wypassengergd.recycle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.model.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per car type: its name and a remark field, which is handed to the type's FormField.
 */
public class CarPagerAdapter extends RecyclingPagerAdapter {

    private final Activity activity;
    private List<FormField> items = new ArrayList<>();

    public CarPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<FormField> items) {
        // Keeps the caller's list by reference, so later outside changes show on the next notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.hire_pager_item, container, false);
        FormField item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_carName)).setText(item.getHint());
        // A reused view's EditText is handed to the field of its new position, so each field holds
        // the box of the page last bound to it.
        item.setInputView((EditText) view.findViewById(R.id.et_remark));
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
