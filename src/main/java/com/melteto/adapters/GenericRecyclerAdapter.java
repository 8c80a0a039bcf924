/*
 * Base for RecyclerView adapters that show a data list plus one trailing row past its end,
 * following the same loading and end-of-list rules as GenericAdapter but split into three view
 * types. getItemViewType chooses between a data row, a loading row and an end-row message from the
 * list size, the server's total count and the network-error flag, all set by callers through the
 * setters. getFooterView builds either the progress row or a centered hint text, and the nested
 * holders cache the views that a subclass's data rows and end row look up.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melteto.R;
import com.melteto.widgets.DehydrationStatusCircle;
import com.melteto.widgets.TimeLineProgressView;

import java.util.List;

public abstract class GenericRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected List<T> dataList;
    protected boolean networkError;
    protected boolean networkDisconnected;
    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;
    public static final int VIEW_TYPE_END_ROW_MESSAGE = 2;

    /**
     * -1 means the total is not known yet, so positions past the data count as loading rather than
     * as an end row.
     */
    protected int serverListSize = -1;
    protected View progressBarRow;

    public GenericRecyclerAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    public GenericRecyclerAdapter(Context context, List<T> dataList, boolean networkDisconnected) {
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

    public boolean isEnabled(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY;
    }

    /**
     * Counts the data plus one trailing row, matching how getItemViewType treats position
     * dataList.size().
     */
    public int getCount() {

        return dataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions at or past the data count can be end rows; with 10 items and
        // serverListSize 10, position 10 is an end row, while with serverListSize -1 and no
        // network error it is a loading row.
        if (position >= dataList.size() && (networkError || (position >= serverListSize && serverListSize >= 0))) {
            return VIEW_TYPE_END_ROW_MESSAGE;
        }
        return position >= dataList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ACTIVITY;
    }

    public T getItem(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY ? dataList.get(position) : null;
    }

    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public long getItemId(int position) {

        return this.getItemViewType(position) == VIEW_TYPE_ACTIVITY ? position : -1;
    }

    public abstract View getDataRow(int position, View convertView, ViewGroup parent);

    public View getFooterView(int position, View convertview, ViewGroup parent) {

        // The exact negation of the end-row test in getItemViewType: spinner unless a network
        // error has been set or the known total has been reached.
        if (!networkError && (serverListSize < 0 || position < serverListSize)) {
            View view = convertview;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.progress, parent, false);
                progressBarRow = view;
            }
            return view;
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
            return textView;
        }
    }

    public void setProgressBarVisibility(int visibility) {
        if (progressBarRow != null) {
            progressBarRow.setVisibility(visibility);
        }
    }

    /**
     * Caches each view id a row layout may carry; findViewById returns null for ids the inflated
     * layout lacks, so fields can be null for simpler rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView firstTextView;
        TextView secondTextView;
        TextView thirdTextView;
        ImageView firstImageView;
        DehydrationStatusCircle secondImageView;
        View itemView;
        TextView lastTextView;
        TextView firstIDTextView;
        TimeLineProgressView timeLineProgressView;
        ImageView syncIndicator;
        ImageView reAdmissionStatusIcon;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            firstTextView = v.findViewById(R.id.text_view_1);
            firstIDTextView = v.findViewById(R.id.patient_id);
            secondTextView = v.findViewById(R.id.text_view_2);
            this.thirdTextView = v.findViewById(R.id.text_view_3);
            this.firstImageView = v.findViewById(R.id.image_view_1);
            this.lastTextView = v.findViewById(R.id.last_text_view);
            this.secondImageView = v.findViewById(R.id.dehydration_status_icon);
            this.timeLineProgressView = v.findViewById(R.id.time_line_progress_view);
            reAdmissionStatusIcon = v.findViewById(R.id.readmission_status_icon);
            this.syncIndicator = v.findViewById(R.id.sync_indicator);
        }
    }

    public static class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ViewHolderLoading(View v) {
            super(v);
        }
    }

    /**
     * Looks up end_row_message once so binding the end row need not search the layout again.
     */
    public static class ViewHolderEndRow extends RecyclerView.ViewHolder {

        TextView end_row_message;
        View itemView;

        public ViewHolderEndRow(View itemView) {
            super(itemView);
            end_row_message = itemView.findViewById(R.id.end_row_message);
            this.itemView = itemView;
        }
    }
}
