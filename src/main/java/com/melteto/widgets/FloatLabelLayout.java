/*
 * Floats an EditText's hint as a label above the field. The constructor adds a hidden label;
 * addView then catches the EditText child, pushes it down by the label's measured height and binds
 * listeners. From then on, text changes show or hide the label and focus changes recolor it.
 * updateLabel reads editText, so it only runs after an EditText has been added.
 */
package com.melteto.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melteto.R;

/**
 * Wraps one EditText and shows its hint as a small label above it once text is entered.
 */
public class FloatLabelLayout extends FrameLayout {

    private static final float DEFAULT_PADDING_LEFT_RIGHT_DP = 12f;

    private final TextView label;
    private final int sidePadding;
    private EditText editText;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 12 dp converted to pixels for this screen and truncated by the cast; at density 2.0 that
        // is 24 px.
        sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_PADDING_LEFT_RIGHT_DP, getResources().getDisplayMetrics());
        label = new TextView(context);
        label.setPadding(sidePadding, 0, sidePadding, 0);
        label.setTextAppearance(context, R.style.TextAppearance_App_FloatLabel);
        label.setVisibility(INVISIBLE);
        // This call also goes through the addView override, but a plain TextView is not an
        // EditText, so it is added unchanged.
        addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // The EditText sits below the label.
            LayoutParams lp = params instanceof MarginLayoutParams
                    ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
            label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // The label's natural height is added to any top margin already set, e.g. an 8 px
            // margin and a 40 px label give 48 px.
            lp.topMargin += label.getMeasuredHeight();
            params = lp;
            setEditText((EditText) child);
        }
        super.addView(child, index, params);
    }

    private void setEditText(EditText edit) {
        editText = edit;
        // The hint is copied only once; later hint changes are not reflected in the label.
        label.setText(editText.getHint());
        // Runs at once so text already in the field shows the label without waiting for an edit.
        updateLabel();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel();
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                label.setTextColor(getResources().getColor(hasFocus
                        ? R.color.focused_float_label_color : R.color.text_gray_color));
            }
        });
    }

    private void updateLabel() {
        label.setVisibility(TextUtils.isEmpty(editText.getText()) ? INVISIBLE : VISIBLE);
    }

    public TextView getLabel() {
        return label;
    }

    public int getDefaultSidePadding() {
        return sidePadding;
    }
}
