/*
 * Fills a spinner whose closed view and dropdown rows use the same layout, with the first entry
 * drawn in gray and every later one in black. Both getView and getDropDownView delegate to
 * createView, which inflates the row only when no recycled view is passed in and then sets its
 * text and color.
 */
package com.melteto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melteto.R;

import java.util.List;

public class DropdownAdapter  extends ArrayAdapter<String> {

    public DropdownAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView  = inflater.inflate(R.layout.dropdown_spinner_item, null);
        }

        String item = getItem(position);
        if(item != null){
            TextView textView = convertView.findViewById(R.id.text);
            if(textView != null){
                // The color is set on every call, not only when inflating, because a recycled row
                // may have shown position 0 before; without the else branch a reused row could
                // stay gray.
                if(position==0){
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                textView.setText(item);
            }
        }
        return convertView;
    }
}
