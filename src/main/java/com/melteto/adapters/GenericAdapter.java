/*
 * Base for list adapters that show a data list followed by one extra footer row, which is either a
 * loading spinner or a text message. getItemViewType splits positions into data rows and that
 * footer, and getView sends data rows to the subclass's getDataRow and the footer to
 * getFooterView. Callers feed in the server's total count and the network-error flag through the
 * setters, which decide what the footer shows, and can toggle the spinner through
 * setProgressBarVisibility.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melteto.R;

import java.util.List;

public abstract class GenericAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> dataList;
    protected boolean networkError;
    protected boolean networkDisconnected;
    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    /**
     * Stays -1 until the total is known, which getFooterView treats as more rows possibly
     * following and keeps showing the spinner.
     */
    protected int serverListSize = -1;
    /**
     * Holds the progress row this adapter last inflated; a recycled progress row passed back in is
     * not stored again.
     */
    protected View progressBarRow;

    public GenericAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    public GenericAdapter(Context context, List<T> dataList, boolean networkDisconnected) {
        this.context = context;
        this.dataList = dataList;
        this.networkDisconnected = networkDisconnected;
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
    }

    public void setNetworkError() {
        this.networkError = true;
    }

    public void setNetworkDisconnected() {
        this.networkDisconnected = true;
    }

    /**
     * The footer row is disabled so it cannot be clicked like a data row.
     */
    public boolean isEnabled(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    @Override
    public int getCount() {

        // One extra position for the footer, so an empty list still has a count of 1.
        return dataList.size() + 1;
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        //2 type of rows , one for person data and one for showing loader
        return position >= dataList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }

    @Override
    public T getItem(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (this.getItemViewType(position) == VIEW_TYPE_LOADING) {

            return getFooterView(position, convertView, parent);
        }
        return getDataRow(position, convertView, parent);
    }

    public abstract View getDataRow(int position, View convertView, ViewGroup parent);

    public View getFooterView(int position, View convertview, ViewGroup parent) {

        View view;
        // Spinner while no network error is set and the total is unknown or not yet reached; with
        // 20 rows loaded and serverListSize 20 the footer sits at position 20 and gets the message
        // branch instead.
        if (!networkError && (serverListSize < 0 || position < serverListSize)) {
            view = convertview;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.progress, parent, false);
                progressBarRow = view;
            }
        } else {

            TextView textView = new TextView(context);
            if (position != 0) {
                textView.setHint(R.string.last_row_in_adapter);
            } else {
                textView.setHint(R.string.no_record_in_adapter);
            }
            // Set after the end-of-list hints so a network error replaces either of them.
            if (networkError) {
                textView.setHint(R.string.newtork_error);
            }
            textView.setGravity(Gravity.CENTER);
            view = textView;
        }
        return view;
    }

    public void setProgressBarVisibility(int visibility) {
        if (progressBarRow != null) {
            progressBarRow.setVisibility(visibility);
        }
    }
}
