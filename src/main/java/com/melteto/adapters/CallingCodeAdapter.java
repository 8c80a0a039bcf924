/*
 * Shows calling-code entries in a spinner: the open dropdown lists each full string, while the
 * closed spinner shows only the part inside the parentheses. Both views come from the base
 * ArrayAdapter row and only have their text replaced.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CallingCodeAdapter extends ArrayAdapter<String> {

    public CallingCodeAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position));
        return tv;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String value = getItem(position);
        // Each item must hold a '(' before a ')'; for "Name (+44)" start is 6 and end is 9, so the
        // closed spinner shows "+44".
        int start = value.indexOf('(') + 1;
        int end = value.indexOf(')');
        String itemSelected = getItem(position).substring(start, end);
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(itemSelected);
        return tv;
    }
}
