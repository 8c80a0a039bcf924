package com.melteto.fragments.output;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melteto.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FluidWidgetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FluidWidgetFragment extends Fragment {

    private static final String ARG_HEADING_TEXT = "ARG_HEADING_TEXT";

    private static final String ARG_CONTENT_TEXT = "ARG_CONTENT_TEXT";

    private static final String ARG_CONTENT_TEXT_2 = "ARG_CONTENT_TEXT_2";

    private String headingText;

    private String contentText;

    private String contentText2;

    public FluidWidgetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FluidWidgetFragment.
     */
    public static FluidWidgetFragment newInstance(String headingText, String contentText, String contentText2) {
        FluidWidgetFragment fragment = new FluidWidgetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HEADING_TEXT, headingText);
        args.putString(ARG_CONTENT_TEXT, contentText);
        args.putString(ARG_CONTENT_TEXT_2, contentText2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A key absent from the arguments yields null, and a TextView given null shows empty text.
        if (getArguments() != null) {
            headingText = getArguments().getString(ARG_HEADING_TEXT);
            contentText = getArguments().getString(ARG_CONTENT_TEXT);
            contentText2 = getArguments().getString(ARG_CONTENT_TEXT_2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fluid_widget, container, false);
        setup(view);
        return view;
    }

    /**
     * Fills the three labels from the values read in onCreate.
     */
    private void setup(View view) {
        ((TextView) view.findViewById(R.id.heading_text)).setText(headingText);
        ((TextView) view.findViewById(R.id.content_text)).setText(contentText);
        ((TextView) view.findViewById(R.id.content_text_2)).setText(contentText2);
    }

}
