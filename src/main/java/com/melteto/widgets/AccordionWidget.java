/*
 * Builds a collapsible section: a heading row inflated from one of six layouts chosen by a type
 * attribute, plus a separate expand layout elsewhere on the screen that clicks on the heading show
 * and hide. The expand layout is either looked up by resource id from the root view once the
 * widget is attached, or given directly through setExpandLayout. Heading clicks toggle
 * accordionExpanded, animate the layout through ViewUtils, switch the indicator between "+" and
 * "-" and notify the expand or collapse listener. The expanded flag is saved and restored with the
 * view's state, and show and hide reset it.
 */
package com.melteto.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.utils.ViewUtils;

import java.util.List;

//todo: refactor the design so the java and resource files make more sense

public class AccordionWidget extends LinearLayout {

    /**
     * Bundle keys for the wrapped parent state and the expanded flag.
     */
    private static final String SAVED_ACCORDION_STATUS = "SAVED_ACCORDION_STATUS";
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";

    private TextView headingText;
    private TextView secondaryHeadingText;
    public CheckBox headingCheckbox;
    private TextView contentText;
    /**
     * The section this widget toggles. It lives outside the widget's own views and stays null
     * until setExpandLayout or onAttachedToWindow provides it; until then, clicks do nothing.
     */
    private View expandLayout;
    /**
     * Resource id of the expand layout read from the attributes; 0 means none was given.
     */
    private int expandLayoutResId;
    private ImageView infoIcon;
    private TextView expandIndicatorIcon;
    /**
     * True while the expand layout is shown. Every toggle flips it after the animation call, and
     * show, hide and state restore set it directly.
     */
    private boolean accordionExpanded;
    private OnExpandListener onExpandListener;
    private OnCollapseListener onCollapseListener;

    private TextView sub_title_1;
    private TextView sub_title_2;
    private TextView sub_title_3;
    private TextView sub_content_1;
    private TextView sub_content_2;
    private TextView sub_content_3;
    private TextView secondary_title_1;
    private TextView secondary_title_2;
    private TextView secondary_title_3;
    private TextView extra_text;
    private AccordionWidget currentInstance = null;

    public AccordionWidget(Context context) {
        this(context, null);
    }

    public AccordionWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccordionWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /**
     * Reads the attributes, inflates the layout for the type, looks up the views that layout
     * provides and adds it as a child. The styleable entries are read by index. Without attributes
     * the type defaults to 1 and every resource id to 0, meaning unset, which selects the default
     * layout with no preset text.
     */
    private void init(Context context, AttributeSet attrs) {

        int type = 1;
        int headingResId = 0;
        int secondaryHeadingResId = 0;
        int contentResId = 0;

        if (attrs != null) {
            final TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.AccordionWidget);
            type = a.getInt(3, 1);
            headingResId = a.getResourceId(2, 0);
            secondaryHeadingResId = a.getResourceId(4,0);
            contentResId = a.getResourceId(0, 0);
            expandLayoutResId = a.getResourceId(1, 0);
            a.recycle();
        }

        LayoutInflater mInflater = LayoutInflater.from(context);

        final View inflatedView;
        // Types 2 to 6 pick their own layouts, while 1 and any other value fall back to
        // accordion_widget. Inflating with attachToRoot false keeps the view detached until
        // addView at the end.
        if (type == 2){
            inflatedView = mInflater.inflate(R.layout.accordion_widget_secondary_layout, this, false);

        } else if (type == 3){
            inflatedView = mInflater.inflate(R.layout.accordion_widget_third_layout, this, false);
        } else if (type == 4){
            inflatedView = mInflater.inflate(R.layout.accordion_widget_fourth_layout, this, false);
        } else if (type == 5){
            inflatedView = mInflater.inflate(R.layout.accordion_widget_settings_header, this, false);
        } else if (type == 6){
            inflatedView = mInflater.inflate(R.layout.accordion_widget_qi_header, this, false);
        } else{
            inflatedView = mInflater.inflate(R.layout.accordion_widget, this, false);
        }

        // Every layout must contain heading_text, because expandOnFullRow below attaches its click
        // listener to it without a null check.
        headingText = (TextView) inflatedView.findViewById(R.id.heading_text);
        if (headingResId != 0) {
            headingText.setText(getResources().getString(headingResId));
        }

        expandOnFullRow();

        // content_text is optional: contentText stays null for layouts without it, and
        // updateContentText then does nothing.
        if(inflatedView.findViewById(R.id.content_text) != null){
            contentText = (TextView) inflatedView.findViewById(R.id.content_text);
        }

        if (contentResId != 0 && contentText != null) {
            contentText.setText(Html.fromHtml(getResources().getString(contentResId)));
        }

        // infoIcon and expandIndicatorIcon may be absent from a layout, and both are null-checked
        // before use.
        infoIcon = (ImageView) inflatedView.findViewById(R.id.expand_icon);
        // Only type 6 looks up the heading checkbox, which is shown disabled. On other types,
        // headingCheckbox and getHeadingCheckbox are null.
        if(type == 6){
            headingCheckbox = (CheckBox) inflatedView.findViewById(R.id.heading_checkbox);
            headingCheckbox.setEnabled(false);
        }
        expandIndicatorIcon = (TextView) inflatedView.findViewById(R.id.expand_indicator_icon);

        if (infoIcon != null) {
            // The info icon toggles the section with the same animation but leaves the +/-
            // indicator and the listeners untouched.
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandLayout != null) {

                        if (accordionExpanded) {
                            ViewUtils.collapse(expandLayout);
                        } else {
                            ViewUtils.expand(expandLayout);
                        }
                        accordionExpanded = !accordionExpanded;
                    }
                }
            });
        }

        if (type == 2) {
            secondaryHeadingText = (TextView) inflatedView.findViewById(R.id.secondary_heading_text);

            if (secondaryHeadingResId != 0) {
                secondaryHeadingText.setText(getResources().getString(secondaryHeadingResId));
            }
        }

        // Only type 4 has the three rows of title, content and secondary title, plus the extra
        // text box used by updateTextLayoutFour.
        if (type == 4){
            sub_title_2 = (TextView) inflatedView.findViewById(R.id.second_sub_text);
            sub_title_1 = (TextView) inflatedView.findViewById(R.id.first_sub_text);
            sub_title_3 = (TextView) inflatedView.findViewById(R.id.third_sub_text);

            sub_content_1 = (TextView) inflatedView.findViewById(R.id.first_content_text);
            sub_content_2 = (TextView) inflatedView.findViewById(R.id.second_content_text);
            sub_content_3 = (TextView) inflatedView.findViewById(R.id.third_content_text);

            secondary_title_1 = (TextView) inflatedView.findViewById(R.id.first_secondary_sub_text);
            secondary_title_2 = (TextView) inflatedView.findViewById(R.id.second_secondary_sub_text);
            secondary_title_3 = (TextView) inflatedView.findViewById(R.id.third_secondary_sub_text);
            extra_text = (TextView) inflatedView.findViewById(R.id.extra_text_box);

        }

        // Width fills this widget and height wraps the inflated row.
        addView(inflatedView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void updateText(String headingValue){
        if(headingText != null){
            headingText.setText(headingValue);
        }
    }

    public void updateText(String headingValue, String contentTextValue){
        if(headingText != null){
            headingText.setText(headingValue);
        }
        updateContentText(contentTextValue);
    }

    public CheckBox getHeadingCheckbox() {
        return headingCheckbox;
    }

    public void updateContentText(String contentTextValue){

        if(contentText != null){
            contentText.setText(contentTextValue);
        }
    }

    /**
     * secondaryHeadingText exists only for type 2, so on other types the third value is ignored.
     */
    public void updateText(String headingValue, String contentTextValue, String secondaryHeadingValue){
        updateText(headingValue, contentTextValue);

        if(secondaryHeadingText != null){
            secondaryHeadingText.setText(secondaryHeadingValue);
        }
    }

    /**
     * Valid only on a type 4 widget, since the row views are null otherwise. Each inner list must
     * hold at least three strings, read as title, content and secondary title. With two entries,
     * rows one and two are filled and the bullet and second row are made visible. Row three is
     * filled and shown only when there are exactly three entries. This method only makes views
     * visible, never hides them.
     */
    public void updateTextLayoutFour(String headerValue, List<List<String>> contents, boolean showExtra, String extraHtml){
        headingText.setText(headerValue);

        if(contents.size() > 0) {
            sub_title_1.setText(contents.get(0).get(0));
            sub_content_1.setText(contents.get(0).get(1));
            secondary_title_1.setText(contents.get(0).get(2));
        }

        if(contents.size() > 1){
            sub_title_2.setText(contents.get(1).get(0));
            sub_content_2.setText(contents.get(1).get(1));
            secondary_title_2.setText(contents.get(1).get(2));

            // findViewById searches this widget's own subtree, so these containers must be part of
            // the fourth layout.
            findViewById(R.id.layout_bullet_one).setVisibility(VISIBLE);
            findViewById(R.id.layout_sub_2).setVisibility(VISIBLE);
        }

        if(contents.size() == 3){
            sub_title_3.setText(contents.get(2).get(0));
            sub_content_3.setText(contents.get(2).get(1));
            secondary_title_3.setText(contents.get(2).get(2));

            findViewById(R.id.layout_sub_3).setVisibility(VISIBLE);
        }

        // The extra text is parsed as HTML and shown together with its colour view only when
        // showExtra is true; otherwise extraHtml is not read.
        if (showExtra){
            extra_text.setText(Html.fromHtml(extraHtml));
            extra_text.setVisibility(VISIBLE);
            findViewById(R.id.text_color_view).setVisibility(VISIBLE);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout named by the expandLayout attribute sits beside the widget, so it is found
        // only once the whole layout is built. One given through setExpandLayout is kept.
        if (expandLayout == null && expandLayoutResId != 0) {
            // Searching from the root view reaches siblings outside this widget, which its own
            // findViewById could not.
            expandLayout = getRootView().findViewById(expandLayoutResId);
        }
    }

    /**
     * A layout set here takes precedence, whether set before or after attachment, since
     * onAttachedToWindow only fills in a null expandLayout.
     */
    public void setExpandLayout(View expandLayout) {
        this.expandLayout = expandLayout;
    }

    /**
     * Makes the heading text the toggle. The listener reads accordionExpanded at click time, so
     * the direction always follows the current state, including after show, hide or restore.
     */
    public void expandOnFullRow(){
        headingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandLayout != null) {

                    if (accordionExpanded) {
                        ViewUtils.collapse(expandLayout);
                        if (expandIndicatorIcon != null) {
                            expandIndicatorIcon.setText("+");
                        }
                        if(onCollapseListener != null){
                            onCollapseListener.onCollapse();
                        }
                    } else {
                        ViewUtils.expand(expandLayout);
                        if (expandIndicatorIcon != null) {
                            expandIndicatorIcon.setText("-");
                        }
                        if(onExpandListener != null){
                            onExpandListener.onExpand();
                        }
                    }
                    accordionExpanded = !accordionExpanded;
                }
            }
        });

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state is nested inside a Bundle so the expanded flag can travel with it.
        // Android only saves this state for views that have an id.
        final Bundle state = new Bundle();
        state.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());
        state.putBoolean(SAVED_ACCORDION_STATUS, accordionExpanded);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // The restored flag is kept only if the expand layout is already known. When restored
            // expanded, the layout is made visible directly, without the expand animation, and the
            // expand listener is not called.
            accordionExpanded = bundle.getBoolean(SAVED_ACCORDION_STATUS) && expandLayout != null;
            if (accordionExpanded) {
                expandLayout.setVisibility(View.VISIBLE);
                if (expandIndicatorIcon != null) {
                    expandIndicatorIcon.setText("-");
                }
            }
            // The nested parent state is unwrapped before calling super, which expects the state
            // it produced.
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Hiding also collapses an expanded section, without animation or listeners, but leaves the
     * indicator text as it was.
     */
    public void hide(){
        setVisibility(View.GONE);

        if(expandLayout != null && accordionExpanded == true){
            accordionExpanded = false;
            expandLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Showing always resets to collapsed: the expand layout is hidden and the indicator set to
     * "+", whatever the earlier state.
     */
    public void show(){
        setVisibility(VISIBLE);

        if(expandLayout != null){
            expandLayout.setVisibility(View.GONE);
            accordionExpanded = false;
            if (expandIndicatorIcon != null) {
                expandIndicatorIcon.setText("+");
            }
        }

    }

    public boolean isAccordionExpanded() {
        return accordionExpanded;
    }

    public void setOnExpandListener(OnExpandListener onExpandListener){
        this.onExpandListener = onExpandListener;
    }

    public void setOnCollapseListener(OnCollapseListener onCollapseListener) {
        this.onCollapseListener = onCollapseListener;
    }

    public interface OnExpandListener {
        void onExpand();
    }

    public interface OnCollapseListener {
        void onCollapse();
    }
}
