package com.melteto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melteto.R;

/**
 * Asks the user to accept or change a discharge weight that differs from the admission weight. The
 * choice is passed to the host activity.
 */
public class DischargeWeightCheckFragment extends DialogFragment {

    public interface DischargeDialogListener {
        public void onDialogPositiveClick(DialogFragment dfrag);
        public void onDialogNegativeClick(DialogFragment dfrag);
    }

    // Use this instance of the interface to deliver action events
    DischargeDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the DischargeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement DischargeDialogListener. Otherwise attaching throws a
        // ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DischargeDialogListener so we can send events to the host
            mListener = (DischargeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.discharge_weight_admission_weight_difference_error)
               .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       mListener.onDialogPositiveClick(DischargeWeightCheckFragment.this);
                   }
               })
               .setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       mListener.onDialogNegativeClick(DischargeWeightCheckFragment.this);
                   }
               });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
