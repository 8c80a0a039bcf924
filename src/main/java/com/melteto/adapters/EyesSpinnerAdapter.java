/*
 * Supplies eye-state choices for a spinner, with an icon beside each state. createFromResource
 * picks one of two string arrays from the output-service code and stores that code in a static
 * field, which createView later reads to choose the icon for position 2. Closed and dropdown views
 * share the same row layout and the same drawing path.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteto.R;

public class EyesSpinnerAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Static, so the value from the latest createFromResource call applies to every instance,
     * including ones built directly through the public constructor, which leaves it unchanged.
     */
    private static int outputService;

    public static EyesSpinnerAdapter createFromResource(Context context, int lOutputService){

        outputService = lOutputService;
        CharSequence[] eyeStateStrings;
        // output service 2 uses the WHO eye states
        if(outputService==2) {
            eyeStateStrings = context.getResources().getTextArray(R.array.eyes_array_who);
        }else{
            eyeStateStrings = context.getResources().getTextArray(R.array.eyes_array);
        }
        return new EyesSpinnerAdapter(context, eyeStateStrings);
    }

    public EyesSpinnerAdapter(Context context, CharSequence[] stringArray) {
        super(context, R.layout.eye_spinner_item, R.id.eye_spinner_text, stringArray);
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
            convertView  = inflater.inflate(R.layout.eye_spinner_item, null);
        }

        CharSequence item = getItem(position);
        if(item != null){
            TextView textView = convertView.findViewById(R.id.eye_spinner_text);
            if(textView != null){
                textView.setText(item);

            }
            ImageView eyeImage = convertView.findViewById(R.id.eye_spinner_image);
            // Made visible first because a recycled row may have been hidden by the default branch
            // while showing an earlier position.
            eyeImage.setVisibility(View.VISIBLE);
            // Position 0 and any position past 3 show no icon; position 2 shows the severe icon
            // only when the output service is 2, so for that service positions 2 and 3 share the
            // same icon.
            switch (position) {
                case 1:
                    eyeImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_eye_no));
                    break;
                case 2:
                    if(outputService!=2) {
                        eyeImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_eye_some));
                    }else {
                        eyeImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_eye_severe));
                    }
                    break;
                case 3:
                    eyeImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_eye_severe));
                    break;
                default:
                    eyeImage.setVisibility(View.GONE);
                    break;
            }
        }
        return convertView;
    }

}
