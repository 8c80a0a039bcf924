/*
 * Collects a person's age either as whole years plus months or as a date of birth, using two tabs
 * in one title-less dialog. The constructor takes the starting values, setup wires the views and
 * picks the starting tab, and the overridden dismiss turns whatever the visible tab holds into the
 * shared dob, ageMonth and ageYear fields. The save flag records whether the user confirmed.
 * populateAge and populateAgeforInput copy the three fields onto a model only when that flag is
 * set, so they are meant to be read after the dialog closes.
 */
package com.melteto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.filters.InputFilterMinMax;
import com.melteto.models.OfflineInput;
import com.melteto.models.Outbreak;
import com.melteto.utils.AgeUtils;
import com.melteto.utils.ViewUtils;
import com.melteto.widgets.FloatLabelLayout;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AgeDialog extends Dialog {

	/**
	 * Tab identifiers passed to selectTab; any other value leaves both tabs unchanged.
	 */
	private int AGE_TAB = 1;
	private int DOB_TAB = 2;

	private LinearLayout dobTab;
	private View dobTabContent;
	private View dobTabHighlight;

	private LinearLayout ageTab;
	private View ageTabContent;
	private View ageTabHighlight;

	private TextView ageInfo;

	private DatePicker dobPicker;

	private EditText ageMonthText;
	private EditText ageYearText;

	private Button doneBtn;

	/**
	 * Set only by the done button and by the keyboard actions that confirm. Any other way of
	 * closing leaves it false, so the populate methods write nothing.
	 */
	private boolean save;

	/**
	 * After dismiss, either dob is non-null and ageMonth and ageYear are derived from it, or dob
	 * is null and the two numbers come straight from the text fields.
	 */
	private Date dob;
	private int ageMonth;
	private int ageYear;

	private FloatLabelLayout monthFL;

	public AgeDialog(Context context, Date dob, int ageMonth, int ageYear) {
		super(context);
		this.dob = dob;
		this.ageMonth = ageMonth;
		this.ageYear = ageYear;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.age_dialog_layout);

		setup();
	}

	private void setup() {

		dobTab = (LinearLayout)findViewById(R.id.birth_date_tab);
		dobTabContent = findViewById(R.id.birth_date_tab_content);
		dobTabHighlight = findViewById(R.id.birth_date_tab_highlight);

		ageTab = (LinearLayout) findViewById(R.id.age_tab);
		ageTabContent = findViewById(R.id.age_tab_content);
		ageTabHighlight = findViewById(R.id.age_tab_highlight);

		dobPicker = (DatePicker) findViewById(R.id.datePicker);

		ageYearText = ((EditText) findViewById(R.id.age_year));
		monthFL = (FloatLabelLayout) findViewById(R.id.month);
		ageInfo = ((TextView) findViewById(R.id.age_input_info));

		// Turns the month field on or off as the year changes, and sets the keyboard action that
		// the year editor listener below reacts to.
		ageYearText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String num = ageYearText.getText().toString();
				// From five years on only whole years are entered
				if (!num.equals("") && Integer.parseInt(num) >= 5) {
					monthFL.setEnabled(false);
					ageMonthText.setEnabled(false);

					ageYearText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					// Clearing the month means a stale month value is not saved alongside a year
					// of 5 or more.
					ageMonthText.setText("");

					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

				} else {
					monthFL.setEnabled(true);
					ageMonthText.setEnabled(true);

					ageYearText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
			}
		});

		// On focus, the cursor moves to the end of any existing text and the soft keyboard is
		// raised.
		ageYearText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(ageYearText.getText() != null){
						ageYearText.setSelection(ageYearText.getText().toString().length());
					}
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					ViewUtils.show_keyboard(getContext(), ageYearText);
				}
			}
		});

		ageMonthText = (EditText) findViewById(R.id.age_month);
		// Both fields get InputFilterMinMax: months with bounds 0 and 11, years with 0 and 120.
		// setFilters replaces any filters set in the layout.
		ageMonthText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 11)});

		ageYearText.setFilters(new InputFilter[]{ new InputFilterMinMax(0,120)});

		// Birth dates later than the current moment cannot be picked.
		dobPicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

		ageTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(AGE_TAB);
			}
		});

		// A non-empty year under 5 moves focus to the month field whatever the action. Otherwise
		// DONE confirms, and NEXT confirms only for a non-empty year of 5 or more, so NEXT on an
		// empty year does nothing. Returning false lets the default editor handling run as well.
		ageYearText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				final String num = v.getText().toString();
				if (!num.equals("") && Integer.parseInt(num) < 5) {
					ageMonthText.requestFocus();
				} else {
					if(actionId == EditorInfo.IME_ACTION_DONE) {
						save = true;
						dismiss();
					} else if ((!num.equals("") && Integer.parseInt(num) >= 5) && actionId == EditorInfo.IME_ACTION_NEXT){
						save = true;
						dismiss();
					}
				}
				return false;
			}
		});

		ageMonthText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					save = true;
					dismiss();
				}
				return false;
			}
		});

		// Month text above 12 is replaced by "0"; the empty check keeps an empty string from being
		// parsed.
		ageMonthText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!StringUtils.isEmpty(s)){
					if(Integer.parseInt(s.toString()) > 12){
						ageMonthText.setText("0");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		dobTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(DOB_TAB);
			}
		});

		doneBtn = (Button) findViewById(R.id.done_btn);

		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save = true;
				dismiss();
			}
		});

		// The starting tab is the birth date tab when a dob was given, otherwise the age tab. The
		// picker shows dob, or today's date when there is none.
		int defTab = AGE_TAB;

		Calendar cal = Calendar.getInstance();

		if (dob != null) {
			cal.setTime(dob);
			defTab = DOB_TAB;
		}

		dobPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));

		// The stored numbers are written back only when there is no dob and at least one of them
		// is non-zero, so an all-zero age opens with empty fields. For example, ageYear 3 and
		// ageMonth 4 fill both fields, and the year watcher keeps the month field enabled because
		// 3 is under 5.
		if (dob == null && (ageMonth != 0 || ageYear != 0)) {
			ageMonthText.setText(String.valueOf(ageMonth));
			ageYearText.setText(String.valueOf(ageYear));
			defTab = AGE_TAB;
		}

		selectTab(defTab);
	}

	/**
	 * Shows one tab's content and hides the other, swapping the two tab backgrounds. Choosing the
	 * birth date tab also hides the soft keyboard.
	 */
	private void selectTab(int tab) {
		if (tab == AGE_TAB) {
			dobTab.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tab_highlight_gradient));
			ageTab.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.grey_screen_background_color));

			ageTabContent.setVisibility(View.VISIBLE);
			dobTabContent.setVisibility(View.GONE);
		} else if (tab == DOB_TAB) {
			ageTab.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.tab_highlight_gradient));
			dobTab.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.grey_screen_background_color));

			ageTabContent.setVisibility(View.GONE);
			dobTabContent.setVisibility(View.VISIBLE);

			ViewUtils.hide_keyboard_from(getContext(), ageTab);
		}
	}

	/**
	 * Runs on confirmed and unconfirmed closes alike, because save is set before this is called
	 * and is not read here. The visible tab decides the result. The age tab clears dob and parses
	 * both text fields with AgeUtils.convertToInt. The birth date tab builds a Date from the
	 * picker's day, month and year, keeping the current time of day, then splits the months from
	 * AgeUtils.getMonthsFromDOB: 30 months gives ageYear 2 and ageMonth 6.
	 */
	@Override
	public void dismiss() {

		if (ageTabContent.getVisibility() == View.VISIBLE) {
			dob = null;
			ageMonth = AgeUtils.convertToInt(ageMonthText.getText().toString());
			ageYear = AgeUtils.convertToInt(ageYearText.getText().toString());

		} else if (dobTabContent.getVisibility() == View.VISIBLE) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, dobPicker.getDayOfMonth());
			cal.set(Calendar.MONTH, dobPicker.getMonth());
			cal.set(Calendar.YEAR, dobPicker.getYear());

			dob = cal.getTime();

			int months = AgeUtils.getMonthsFromDOB(dob);

			ageMonth = months % 12;
			ageYear = months / 12;
		}

		super.dismiss();
	}

	/**
	 * Copies the three values onto the outbreak only when the user confirmed, and returns that
	 * flag. Call it after dismissal so that dismiss has already computed the values.
	 */
	public boolean populateAge(Outbreak outbreak) {

		if (save) {
			outbreak.setAgeMonth(ageMonth);
			outbreak.setAgeYear(ageYear);
			outbreak.setAgeDOB(dob);
		}

		return save;
	}
	/**
	 * Same as populateAge, but writes onto an OfflineInput.
	 */
	public boolean populateAgeforInput(OfflineInput offlineInput) {

		if (save) {
			offlineInput.setAgeMonth(ageMonth);
			offlineInput.setAgeYear(ageYear);
			offlineInput.setAgeDOB(dob);
		}

		return save;
	}

	/**
	 * Moves the cursor to the end of whichever age field has focus; does nothing if neither field
	 * is focused.
	 */
	public void handleCursor(){
		if(ageMonthText.isFocused()){
			ageMonthText.setSelection(ageMonthText.getText().length());
		}
		if(ageYearText.isFocused()){
			ageYearText.setSelection(ageYearText.getText().length());
		}
	}

}
