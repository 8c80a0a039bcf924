package com.melteto.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteto.R;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@code RadioLayout} provides a common radio button (Yes/No) widget in one place
 * <p/>
 * This makes the button layout consistent.
 * <p/>
 * The {@code RadioLayout} button styling may be customized using the xml layout attributes.
 */
public class RadioLayout extends LinearLayout {

    /**
     * Bundle keys used to save the super state and the selected value together.
     */
    private static final String SAVED_RADIO_VALUE = "SAVED_RADIO_VALUE";
    private static final String SAVED_SUPER_STATE = "SAVED_SUPER_STATE";

    /**
     * These must match the integer values of the radioAlign attribute. Any other value falls back
     * to the right-aligned layout.
     */
    private static final int LAYOUT_ALIGN_RIGHT = 1;
    private static final int LAYOUT_ALIGN_CENTER = 2;
    private static final int LAYOUT_ALIGN_CENTER_THREE = 3;
    /**
     * The color fields hold color resource ids, not color ints. radioValue is 0 for none, or 1 to
     * 3 for the yes, no and third buttons.
     */
    private int noBtnColor,yesBtnColor,thirdBtnColor,radioValue;
    private Button yesButton;
    private Button thirdButton;
    private Button noButton;
    private TextView textView;
    /**
     * Using a set means a listener added twice is notified once. Notification order is
     * unspecified.
     */
    private Set<RadioCheckChangedListener> radioCheckChangedListeners = new HashSet<>();

    /**
     * A notification callback that is triggered when any of the radio buttons are clicked.
     */
    public interface RadioClickListener {
        /**
         * clickedValue is 0 when the click cleared an existing selection.
         */
        void onClicked(RadioLayout radioLayout, int clickedValue);
    }

    /**
     * A notification callback that is triggered when any of the radio buttons are changed in internal state.
     */
    public interface RadioCheckChangedListener {
        /**
         * Fired on every setRadioValue call, even when the value is unchanged.
         */
        void onCheckedChanged(RadioLayout radioLayout, int checkedValue);
    }

    private RadioClickListener radioClickListener;

    /**
     * Primary {@code RadioLayout} constructor also see {@link LinearLayout#LinearLayout(Context, AttributeSet, int)}
     *
     * @param context  the android context
     * @param attrs    the android attribute set
     * @param defStyle the default style
     */
    public RadioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Convenience {@code RadioLayout} constructor also see {@link LinearLayout#LinearLayout(Context)}
     *
     * @param context the android context
     */
    public RadioLayout(Context context) {
        this(context, null);
    }

    /**
     * Convenience {@code RadioLayout} constructor also see {@link LinearLayout#LinearLayout(Context, AttributeSet)}
     *
     * @param context the android context
     * @param attrs   the android attribute set
     */
    public RadioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the default values and layout resource, as well as create the radio layout from xml layout.
     * <p/>
     *
     * @param context the android context
     * @param attrs   the android attribute set
     */
    private void init(Context context, AttributeSet attrs) {

        String text = null;
        String yesBtnText = null;
        String noBtnText = null;
        String thirdBtnText=null;
        // defaults
        noBtnColor = R.color.app_text_color;
        yesBtnColor = R.color.app_text_color;
        thirdBtnColor=R.color.app_text_color;
        radioValue = 0;
        // Size mode 1 is the compact mode, and the default of 2 keeps the layout's text sizes.
        int sizeMode = 2;
        int resourceId = LAYOUT_ALIGN_RIGHT;

        // Without attributes the widget uses defaults: right-aligned, no label, default button
        // texts and nothing selected.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioLayout);

            text = a.getString(R.styleable.RadioLayout_text);
            yesBtnText = a.getString(R.styleable.RadioLayout_yesBtnText);

            yesBtnColor = a.getResourceId(R.styleable.RadioLayout_yesBtnColor, R.color.app_text_color);
            noBtnText = a.getString(R.styleable.RadioLayout_noBtnText);
            thirdBtnText=a.getString(R.styleable.RadioLayout_thirdBtnText);

            noBtnColor = a.getResourceId(R.styleable.RadioLayout_noBtnColor, R.color.app_text_color);
            thirdBtnColor = a.getResourceId(R.styleable.RadioLayout_thirdBtnColor, R.color.app_text_color);
            radioValue = a.getInt(R.styleable.RadioLayout_radioValue, 0);
            resourceId = a.getInt(R.styleable.RadioLayout_radioAlign, LAYOUT_ALIGN_RIGHT);
            sizeMode = a.getInt(R.styleable.RadioLayout_radioSize, 2);

            // The TypedArray must be recycled only after every attribute has been read.
            a.recycle();
        }
        switch(resourceId){
            case LAYOUT_ALIGN_CENTER:
                inflate(context,R.layout.radio_layout_align_center,this);
                break;
            case LAYOUT_ALIGN_CENTER_THREE:
                inflate(context, R.layout.radio_layout_align_center_three, this);
                break;
            case LAYOUT_ALIGN_RIGHT:
                inflate(context, R.layout.radio_layout_align_right, this);
                break;
            default:
                inflate(context, R.layout.radio_layout_align_right, this);
                break;
        }


        // Every layout variant must provide the yes, no and text ids.
        yesButton = this.findViewById(R.id.radio_layout_btn_yes);

        noButton = this.findViewById(R.id.radio_layout_btn_no);
        textView = this.findViewById(R.id.radio_layout_text);
        // With no label text the label view is removed from layout.
        if(text!=null) {
            this.textView.setText(text);
        }else{
            textView.setVisibility(GONE);
        }


        if(yesBtnText!=null){
            yesButton.setText(yesBtnText);
        }
        if(noBtnText!=null){
            noButton.setText(noBtnText);
        }
        // The button values 1, 2 and 3 must match the cases in setRadioValue.
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBtnClick(1);
            }
        });

        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBtnClick(2);
            }
        });
        // The third button is looked up only in the three-button layout and stays null elsewhere.
        // With blank text it is hidden and nulled, so 3 can then only be set in code. Every method
        // that touches it guards against null.
        if(resourceId==LAYOUT_ALIGN_CENTER_THREE) {
            thirdButton=this.findViewById(R.id.radio_layout_btn_third);
            if (StringUtils.isNotBlank(thirdBtnText)) {
                thirdButton.setText(thirdBtnText);
                thirdButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBtnClick(3);
                    }
                });
            }else{
                thirdButton.setVisibility(View.GONE);
                thirdButton=null;
            }

            // compact size mode
            if (sizeMode == 1) {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (thirdButton != null) {
                    thirdButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                }
            }
        }
        // Applies the initial value and colors. No listener is registered yet, so none is
        // notified.
        setRadioValue(radioValue);

    }
    /**
     * A null text or an absent button is ignored.
     */
    public void setYesButtonText(String text){
        if(text!=null && yesButton!=null){
            yesButton.setText(text);
        }
    }
    public void setNoButtonText(String text){
        if(text!=null && noButton!=null){
            noButton.setText(text);
        }
    }
    public void setThirdButtonText(String text){
        if(text!=null && thirdButton!=null){
            thirdButton.setText(text);
        }
    }
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is wrapped inside the Bundle, so it has to be unwrapped before being
        // handed back to the parent on restore.
        bundle.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(SAVED_RADIO_VALUE, radioValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restores the field and recolors the buttons, without notifying listeners. A state
            // that is not a Bundle is passed to the parent as is.
            radioValue = bundle.getInt(SAVED_RADIO_VALUE);
            handleDisableStyling(yesButton, yesBtnColor);
            handleDisableStyling(noButton, noBtnColor);
            if (thirdButton != null)
                handleDisableStyling(thirdButton, thirdBtnColor);
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * On click of the radio button; clicking the already selected button clears the selection
     *
     * @param radioClickValue 1 for the first button, 2 for the second, 3 for the third
     */
    private void handleBtnClick(int radioClickValue) {
        // Clicking the selected button toggles it off. The click listener then receives 0, not the
        // button's value.
        if (radioClickValue == radioValue) {
            radioClickValue = 0;
            setRadioValue(0);
        } else {
            setRadioValue(radioClickValue);
        }

        // The click listener runs after the state change and after the check-changed listeners.
        if (radioClickListener != null) {
            radioClickListener.onClicked(RadioLayout.this, radioClickValue);
        }
    }

    /**
     * Return the radio button value
     *
     * @return radio button value
     */
    public int getRadioValue() {
        return radioValue;
    }

    /**
     * Set the radio button value
     *
     * @param radioValue 1 for the first button, 2 for the second, 3 for the third, 0 for none
     */
    public void setRadioValue(int radioValue) {
        // All buttons are reset to their default colors before the selected one is highlighted. A
        // value outside 0 to 3 is stored but highlights nothing.
        this.radioValue = radioValue;
        resetButtonColors(yesButton, yesBtnColor);
        resetButtonColors(noButton, noBtnColor);
        resetButtonColors(thirdButton, thirdBtnColor);

        switch (radioValue) {
            case 1:
                highlightButton(yesButton);
                break;
            case 2:
                highlightButton(noButton);
                break;
            case 3:
                highlightButton(thirdButton);
                break;
            case 0:
                break;
        }
        for(RadioCheckChangedListener listener: radioCheckChangedListeners){
            listener.onCheckedChanged(this,radioValue);
        }
    }

    /**
     * A null button is skipped so the absent third button needs no special case.
     */
    private void resetButtonColors(Button button, int defaultColorId) {
        if(button == null){
            return;
        }
        button.setTextColor(getResources().getColor(defaultColorId));
        button.setBackgroundColor(getResources().getColor(R.color.grey_btn_background));
    }

    private void highlightButton(Button button) {
        if(button == null){
            return;
        }
        button.setTextColor(getResources().getColor(R.color.white_color));
        button.setBackgroundColor(getResources().getColor(R.color.focused_float_label_color));
    }

    /**
     * Remove Any Previously Added Radio Checked Changed Listener {@see RadioLayout.RadioCheckChangedListener}
     * When The Radio Button Internal State Is Changed
     * @param radioCheckChangedListener the Radio Checked Changed Listener to remove
     * @return true if the Radio Checked Changed Listener are successfully removed
     */
    public boolean removeRadioCheckChangedListener(RadioCheckChangedListener radioCheckChangedListener){
        // Null is rejected with false rather than passed to the set.
        if(radioCheckChangedListener == null){
            return false;
        }
        return radioCheckChangedListeners.remove(radioCheckChangedListener);
    }

    /**
     * Add A new Radio Checked Changed Listener {@see RadioLayout.RadioCheckChangedListener}
     * To Be Notified When The Radio Button Internal State Is Changed
     * @param radioCheckChangedListener the new Radio Checked Changed Listener
     *
     */
    public void addRadioCheckChangedListener(RadioCheckChangedListener radioCheckChangedListener){
        if(radioCheckChangedListener != null){
            radioCheckChangedListeners.add(radioCheckChangedListener);
        }
    }
    /**
     * Set {@code RadioClickListener} callback which is triggered when any of the radio buttons are
     * clicked.
     *
     * @param listener of type {@code RadioClickListener}
     */
    public void setOnRadioClickListener(RadioClickListener listener) {
        this.radioClickListener = listener;
    }

    /**
     * Return the {@code RadioClickListener} callback or null if one was not set
     *
     * @return the {@code RadioClickListener} callback
     */
    public RadioClickListener getRadioClickListener() {
        return radioClickListener;
    }

    /**
     * Return the radio button question text view which may be styled
     *
     * @return the radio button question text view
     */
    public TextView getRadioText() {
        return textView;
    }

    /**
     * Set Enabled For First Radio Button State
     *
     * @param enabled When true enable the btn
     */
    public void enableFirstRadio(boolean enabled) {
        // The yes button is restyled on every call. The second and third buttons are restyled only
        // when their enabled state actually changes.
        if (yesButton != null) {
            yesButton.setEnabled(enabled);
            handleDisableStyling(yesButton,yesBtnColor);
        }
    }
    /**
     * Set Enabled For Third Radio Button State
     *
     * @param enabled When true enable the btn
     */
    public void enableThirdRadio(boolean enabled) {
        if (thirdButton != null && enabled!=thirdButton.isEnabled()) {
            thirdButton.setEnabled(enabled);
            handleDisableStyling(thirdButton, thirdBtnColor);
        }
    }

    /**
     * Set Enabled For Second Radio Button State
     *
     * @param enabled When true enable the btn
     */
    public void enableSecondRadio(boolean enabled) {
        if (noButton != null && enabled!=noButton.isEnabled()) {
            noButton.setEnabled(enabled);
            handleDisableStyling(noButton, noBtnColor);
        }
    }
    
    /**
     * The button must not be null. The colors follow its current enabled state, so call this after
     * setEnabled.
     */
    public void handleDisableStyling(Button button,int defaultColorId) {
        if(button.isEnabled()){
            resetButtonColors(button, defaultColorId);
            if ((radioValue == 1 && button == yesButton) || (radioValue == 2 && button == noButton)
                    || (radioValue == 3 && button == thirdButton)) {
                highlightButton(button);
            }
        }else{
            button.setTextColor(getResources().getColor(R.color.grey_btn_disabled_text));
            button.setBackgroundColor(getResources().getColor(R.color.grey_btn_disabled_background));
        }
    }


}
