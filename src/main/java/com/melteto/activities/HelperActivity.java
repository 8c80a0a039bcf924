package com.melteto.activities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.melteto.utils.ContextWrapper;
import com.melteto.utils.SettingsUtils;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Base activity holding extra helper functions and classes
 * shared by the activities.
 * 
 *
 */
public class HelperActivity extends FragmentActivity {
	
	private static Logger myLogger = Logger.getLogger(HelperActivity.class.toString());
	
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	protected static final int SWIPE_MAX_OFF_PATH = 250;
	
	protected static final String SAVED_BACK_STACK = "SAVE_BACK_STACK";
    
    @Override
    protected void attachBaseContext(Context newBase) {
    	// The locale must be applied here, before any resources load, so screens use the language
    	// chosen in settings.
    	super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage())));
    }
	
    /**
     * method to move to the next screen, must be implemented in child class
     */
    protected void moveForward() { }
    
    /**
     * method to move to the previous screen, must be implemented in child class
     */
    protected void moveBack() { }
    
    /**
     * class for finding out which direction the user swiped
     *
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	// A fling that drifts more than 250 px vertically is not treated as a horizontal
            	// swipe and is not consumed.
            	if((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) ) {
            		return false;
            	}
            	
            	// A right-to-left swipe moves forward. For example, a swipe from x=400 to x=250
            	// travels 150 px, which is over the 120 px minimum.
            	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            		moveForward();
            	} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            		moveBack();
            	}
            } catch (Exception e) {
                // invalid gesture
            }
            // The fling is consumed even when neither direction matched.
            return true;
        }
    }

}
