/*
 * Static helpers for Android views: deferred scrolling, showing and hiding the soft keyboard,
 * recursive enable and clickable toggles over a view tree, height-animating expand and collapse,
 * and a scroll listener that disables views while scrolling. updateOverviewText turns an
 * Outbreak's state into a comma-joined list of prompts. It does this by running the outbreak's
 * rehydration plan through OutputService and checking whether the plan's summed fluid time has
 * passed since the encounter. It reads the application context from MyApp and the logged-in user
 * from LoginUtils. The file helpers build consent image names from ids and creation time, and move
 * a file by copying it and then deleting the source.
 */
package com.melteto.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.models.Fluid;
import com.melteto.models.OfflineInput;
import com.melteto.models.Outbreak;
import com.melteto.models.RehydrationPlan;
import com.melteto.services.calculations.OutputService;
import com.melteto.widgets.CustomScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View Utilities
 *
 */
public class ViewUtils {

    /**
     * Scrolls screen down to view.
     * @param scrollView - Parent scroll view
     * @param view - View to scroll to
     * @param delay - Offset added to the view's top position
     */
    public static void scrollToView(final ScrollView scrollView, final View view, final int delay) {
        // Posting defers the scroll until after the pending layout pass, so getTop returns the
        // laid-out position; getTop is relative to the view's own parent, so the target is right
        // only when that parent is the scroll view's content. delay is added to that y, e.g. top
        // 400 with delay -50 scrolls to 350.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getTop() + delay);
            }
        });
    }

    public static void focusOnView(final ScrollView scrollView, final View view){
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Scrolling to the view's bottom edge puts that edge at the top of the visible
                // area, so the view itself ends up just scrolled past.
                scrollView.smoothScrollTo(0,view.getBottom());
            }
        });
    }
    public static void hide_keyboard_from(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token ties the hide request to the window that holds the view; flag 0 applies
        // no extra hide conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void show_keyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not explicitly ask for.
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Dynamic text for overview fragment, based on readiness for discharge
     *
     * @param outbreak
     * @param overview
     */
    public static void updateOverviewText(Outbreak outbreak, TextView overview) {
        // Prompts are added in the order of the checks below and joined with commas at the end, so
        // this order is the order shown on screen.
        List<String> text = new ArrayList<>(3);
        Context c = MyApp.getAppContext();

        if (outbreak.isDischarged()) {

            if (!outbreak.resultsComplete()) {
                text.add(c.getString(R.string.enter_result));
            }

            // The QI review and follow-up prompts appear only for a logged-in user whose
            // isPermRead is true.
            if (LoginUtils.loggedInUser != null && LoginUtils.loggedInUser.isPermRead()) {
                if (outbreak.getQualityImprovement() != null && !outbreak.getQualityImprovement().getIsReviewed()) {
                    text.add(c.getString(R.string.review_iq));
                }

                // followUpValid returns a number, and any non-zero value counts as valid here.
                if (outbreak.followUpRequired() && outbreak.followUpValid() != 0) {
                    text.add(c.getString(R.string.follow_up));
                }
            }

        } else {

            boolean readyToDischarge = false;
            boolean validPlan = false;

            // Readiness is evaluated only for a valid plan; otherwise both flags stay false and
            // this branch adds no prompt.
            if (outbreak.planValid()) {

                validPlan = true;

                // The calculation service is chosen by the outbreak's method, and the weight is
                // converted to kg first through WeightUtils.changeToKg, which reads unit 0 as kg.
                RehydrationPlan rehydrationPlan = OutputService.getCalculationService(outbreak.getMethod())
                        .rehydrate(outbreak.getDehydrationStatusPlan(),
                        outbreak.getAgeMonth(), outbreak.getAgeYear(),
                        SettingsUtils.getUseForNudgesLessThan2(),
                        SettingsUtils.getUseForNudgesGreaterThan2(),
                        outbreak.getDangerSigns(),
                        WeightUtils.changeToKg(outbreak.getWeight(), outbreak.getWeightUnit()),
                        outbreak.weightEstimated(), outbreak.getClinicalData(), outbreak.getPlanVersion());

                // A plan with no fluids counts as ready at once; otherwise readiness waits until
                // the summed fluid durations have elapsed since the encounter time.
                if (rehydrationPlan.getFluids().size() > 0) {
                    Date currentTime = new Date();
                    Date firstPlanTime = new Date(outbreak.getEncounterTime().getTime());
                    Long fluidRoundTime = 0L;
                    for (Fluid f : rehydrationPlan.getFluids()) {
                        fluidRoundTime += f.getFluidDuration();
                    }
                    // Durations are in minutes and are converted to ms; fluidRoundTime is a Long,
                    // so the product is computed in long. Example: fluids of 60 and 240 minutes
                    // sum to 300, giving 18,000,000 ms, so an encounter at 10:00 becomes ready
                    // after 15:00.
                    Long fluidRoundTimeMs = (1000 * 60 * fluidRoundTime);
                    Date endTime = new Date(firstPlanTime.getTime() + fluidRoundTimeMs); // end of the fluid plan
                    // The test is strictly earlier than now, so an end time equal to the current
                    // millisecond is not yet ready.
                    if (endTime.getTime() < currentTime.getTime()) {
                        readyToDischarge = true;
                    }
                } else {
                    readyToDischarge = true;
                }
            }

            if (readyToDischarge && validPlan) {

                // Dehydration status 0 or 1 with no danger signs gives the discharge prompt; any
                // other status, or any danger sign, falls through to the reassess check.
                if (outbreak.getDehydrationStatus() <= 1 &&
                        !outbreak.getDangerSigns().atLeastOneDangerSign()) { // ready, low dehydration status and no danger signs
                    text.add(c.getString(R.string.consider_discharge));

                    // Any incomplete chart section adds a second prompt after the discharge
                    // suggestion.
                    if (!outbreak.patientInfoComplete() || !outbreak.assessmentComplete() || !outbreak.clinicalDataComplete() || !outbreak.planValid()) {
                        text.add(c.getString(R.string.chart_incomplete));
                    }

                } else if (outbreak.getDecisionMode() == 1) {
                    // Reassess appears only when decisionMode is 1 and the discharge criteria are
                    // not met.
                    text.add(c.getString(R.string.reassess));
                }
            }
        }

        String result = "";
        // Puts a comma and space between items, e.g. prompts A and B give A, B; an empty list sets
        // empty text.
        for (int i = 0; i < text.size(); i++) {
            result += text.get(i);
            if (i != text.size() - 1) result += ", ";
        }

        overview.setText(result);

    }


    /**
     * Runs the same readiness computation as updateOverviewText on an OfflineInput, without any
     * discharge prompts, and then hides the text view regardless of the outcome.
     */
    public static void updateOverviewTextforOutput(OfflineInput off_input, TextView overview) {

        List<String> text = new ArrayList<>(3);
        boolean readyToDischarge = false;
        if (off_input.inputValid()) {

            // The weight goes to rehydrate as stored, with no unit conversion, unlike
            // updateOverviewText.
            RehydrationPlan rehydrationPlan = OutputService.getCalculationService(off_input.getMethod())
                    .rehydrate(off_input.getDehydrationStatusPlan(),
                    off_input.getAgeMonth(), off_input.getAgeYear(),
                    SettingsUtils.getUseForNudgesLessThan2(),
                    SettingsUtils.getUseForNudgesGreaterThan2(),
                    off_input.getDangerSigns(),
                    off_input.getWeight(),
                    off_input.weightEstimated(), off_input.getClinicalData(), off_input.getPlanVersion());
            if (rehydrationPlan.getFluids().size() > 0) {
                Date currentTime = new Date();
                Date first = new Date(off_input.getEncounterTime().getTime());
                Long fluidRoundTime = 0L;
                for (Fluid f : rehydrationPlan.getFluids()) {
                    fluidRoundTime += f.getFluidDuration();
                }
                Long fluidRoundTimeMs = (1000 * 60 * fluidRoundTime);
                Date second = new Date(first.getTime() + fluidRoundTimeMs);
                // Here an end time equal to the current time also counts as ready, so ready means
                // the end time is at or before now.
                if (second.getTime() < currentTime.getTime())
                    readyToDischarge = true;
                else {
                    if (second.getTime() == currentTime.getTime())
                        readyToDischarge = true;
                    else
                        readyToDischarge = false;
                }
            }
        }

        // the text view is always hidden
        overview.setVisibility(View.GONE);

    }


    /**
     * Recursively enabled/disable views
     *
     * @param view
     * @param enabled
     */
    public static void enableAllViews(View view, boolean enabled) {
        // there is potential recursion here!
        view.setEnabled(enabled);
        // Each parent is set before its children, depth first, and recursion depth equals the
        // depth of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableAllViews(child, enabled);
            }
        }
    }

    /**
     * Enable or disable list of views of a given type
     *
     * @param view
     * @param enabled
     */
    public static void enableAllViews(View view, boolean enabled, Class checkType) {

        // A null checkType matches every view; otherwise only instances of that class change, but
        // the walk still descends through non-matching groups to reach matching descendants.
        if (checkType == null || checkType.isInstance(view)) {
            view.setEnabled(enabled);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableAllViews(child, enabled, checkType);
            }
        }
    }

    /**
     * Enable of disable all child views of a given type
     *
     * @param view
     * @param enabled
     */
    public static void enableAllChildViews(View view, boolean enabled, Class checkType) {

        // The root itself is left as is; only its descendants are filtered by checkType and
        // changed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableAllViews(child, enabled, checkType);
            }
        }
    }

    /**
     * Recursively enable/disabled views click events
     *
     * @param view
     * @param enabled
     */
    public static void enableAllClickEvents(View view, boolean enabled) {
        // there is potential recursion here!
        view.setClickable(enabled);
        // Sets clickable on the root and on all descendants depth first; the enabled state is not
        // touched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableAllClickEvents(child, enabled);
            }
        }
    }

    /**
     * Enable/Disable click events for child views
     *
     * @param view
     * @param enabled
     */
    public static void enableAllChildClickEvents(View view, boolean enabled) {
        // The root's clickable state is left unchanged, while every descendant is set.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableAllClickEvents(child, enabled);
            }
        }
    }

    /**
     * Get consent image name
     *
     * @param jHandlerOutbreakId
     * @param jHandlerCaseId
     * @param outbreak
     * @return consent image name
     */
    public static String getConsentImageName(long jHandlerOutbreakId, long jHandlerCaseId, Outbreak outbreak) {
        String consentImageName= "";
        // The outbreak id is used when non-zero, else the case id; either one is paired with the
        // outbreak's creation time in ms, e.g. outbreak id 42 gives consent-42-<millis>.jpg.
        if (jHandlerOutbreakId != 0) {
            consentImageName= "consent-"+jHandlerOutbreakId + "-" + outbreak.getCreatedDate().getTime() + ".jpg";
        } else {
            consentImageName = "consent-"+jHandlerCaseId+ "-" + outbreak.getCreatedDate().getTime() + ".jpg";
        }
        return consentImageName;
    }

    /**
     * Get consent image name
     *
     * @param outbreak
     * @param jHandlerId
     * @return consent image name - random
     */
    public static String getRandomImageName(Outbreak outbreak, long jHandlerId) {

        String randomImageName = "";
        // Uses outbreak.getOutbreakId() when non-zero, otherwise the jHandlerId argument; the
        // random-consent- prefix keeps these names distinct from getConsentImageName.
        if (outbreak.getOutbreakId() != 0) {
            randomImageName = "random-consent-"+ outbreak.getOutbreakId() + "-" + outbreak.getCreatedDate().getTime() + ".jpg";
        } else {
            randomImageName = "random-consent-"+ jHandlerId + "-" + outbreak.getCreatedDate().getTime() + ".jpg";
        }
        return randomImageName;
    }

    /**
     * Copy file
     *
     * @param src - source file
     * @param dst - destination file
     */
    public static void copy(File src, File dst) {
        // Both streams close automatically through try-with-resources, including when an exception
        // ends the copy.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; each pass writes only the len
            // bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On failure the method returns before the delete, so the source survives and dst may
            // hold a partial copy.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The source is deleted after a successful copy, so this acts as a move.
        src.delete();
    }

    /**
     * Custom animation to expand a view
     *
     * @param view
     */
    public static void expand(final View view) {

        // Measures at the parent's exact width with unbounded height to get the view's natural
        // full height; the parent must be a View that has been laid out, or the width is 0.
        int parentWidth = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Setting height 0 before making the view visible makes it start collapsed instead of
        // appearing at full size for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the height to a fraction of targetHeight, e.g. 0.5 of 400 px is
                // 200 px; the last frame switches to WRAP_CONTENT so later content changes still
                // resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that the bounds change, so layout is redone while
                // the animation runs.
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        // Example: 300 px at density 2.0 is 150 dp, so the expansion lasts 150 ms.
        view.startAnimation(a);
    }

    /**
     * Custom animation to collapse a view
     *
     * @param view
     */
    public static void collapse(final View view) {
        // Starts from the current measured height, so the view should already have been measured.
        int measuredHeight = view.getMeasuredHeight();

        // Set max time as 200ms
        if ((int) (measuredHeight / view.getContext().getResources().getDisplayMetrics().density) > 200) {
            // Caps the starting height at 200 dp in pixels, e.g. 900 px at density 3 is 300 dp, so
            // it becomes 600 px; the animation then starts from 600 px and lasts 200 ms.
            measuredHeight = (int) (view.getContext().getResources().getDisplayMetrics().density * 200);
        }
        final int initialHeight = measuredHeight;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame hides the view instead of setting height 0, so the layout height
                // keeps its last animated value until expand resets it.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // The height shrinks linearly from initialHeight toward 0 as interpolated time
                    // rises.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    public static void handleCursorOnEditText(Context context, final EditText view) {
        if (view.hasFocus()) {
            if (view.getText() != null) {
                // Places the cursor after the last character, and only while the field has focus.
                view.setSelection(view.getText().length());
            }
        }
    }

    public static void disableViewsOnScroll(CustomScrollView scrollView, final List<View> views){
        // onScrollStart disables each listed view and onScrollEnd enables each one, even views
        // that were disabled before the scroll began; onScrollMove does nothing.
        scrollView.setScrollStateListener(new CustomScrollView.ScrollStateListener() {
            @Override
            public void onScrollStart() {
                for (View v:views){
                    v.setEnabled(false);
                }
            }

            @Override
            public void onScrollEnd() {
                for (View v:views){
                    v.setEnabled(true);
                }
            }

            @Override
            public void onScrollMove() {

            }
        });
    }

}
