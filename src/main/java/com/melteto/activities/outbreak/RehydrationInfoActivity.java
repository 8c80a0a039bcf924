/*
 * Shows rehydration guidance as five collapsible accordion sections, plus four tap-to-reveal
 * reference blocks. onCreate binds the views and click listeners once through setup(). update()
 * sets each accordion's title and the panel it expands on every resume. The base context is
 * wrapped with the app's chosen language, so every string this screen loads follows that setting
 * rather than the device locale.
 */
package com.melteto.activities.outbreak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.utils.ContextWrapper;
import com.melteto.utils.SettingsUtils;
import com.melteto.widgets.AccordionWidget;

import java.util.Locale;

public class RehydrationInfoActivity extends Activity {

	private AccordionWidget feverAccordion;
	private AccordionWidget rehydration_accordion_1;
	private AccordionWidget rehydration_accordion_2;
	private AccordionWidget rehydration_accordion_3;
	private AccordionWidget rehydration_accordion_4;
	private AccordionWidget rehydration_accordion_5;
	
	private TextView rehydration_showreference1;
	private TextView rehydration_showreference2;
	private TextView rehydration_showreference3;
	private TextView rehydration_showreference4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rehydration_info);
		setTitle(getResources().getString(R.string.title_activity_rehydration_info));
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.drawable.woodblock_tree);
			getActionBar().hide();
		}
		
		setup();
		
		if (getActionBar() != null) {
			getActionBar().show();
		}
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // Wrapping happens before any resources are read, so both the title set in onCreate and
	    // the accordion texts in update() come from the language stored in settings.
	    super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(SettingsUtils.getCurrentLanguage())));
	}
	
	@Override	
	public void onResume() {
		super.onResume();
		update();
	}	
		
	private void init(Context context, AttributeSet attrs) {
		feverAccordion = (AccordionWidget) findViewById(R.id.fever_accordion);
		feverAccordion.setExpandLayout(findViewById(R.id.panelFever));
	}
	
	private void setup(){
		rehydration_accordion_1 = (AccordionWidget) findViewById(R.id.rehydration_accordion_1);
		rehydration_accordion_2 = (AccordionWidget) findViewById(R.id.rehydration_accordion_2);
		rehydration_accordion_3 = (AccordionWidget) findViewById(R.id.rehydration_accordion_3);
		rehydration_accordion_4 = (AccordionWidget) findViewById(R.id.rehydration_accordion_4);
		rehydration_accordion_5 = (AccordionWidget) findViewById(R.id.rehydration_accordion_5);
		
		rehydration_showreference1  = (TextView) findViewById(R.id.rehydration_showreference1);
		rehydration_showreference2  = (TextView) findViewById(R.id.rehydration_showreference2);
		rehydration_showreference3  = (TextView) findViewById(R.id.rehydration_showreference3);
		rehydration_showreference4  = (TextView) findViewById(R.id.rehydration_showreference4);
	
		// Only reference 1 is explicitly collapsed here, with its link shown and its body and
		// title hidden. References 2–4 start in whatever state the layout defines.
		rehydration_showreference1.setVisibility(View.VISIBLE);
		findViewById(R.id.rehydration_reference1).setVisibility(View.GONE);
		findViewById(R.id.rehydration_ref1_title).setVisibility(View.GONE);
		
		rehydration_showreference1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			    // Each link hides itself and reveals its reference body and title. Nothing here
			    // collapses a reference again, so it stays open until the activity is recreated.
			    v.setVisibility(View.GONE);
			    findViewById(R.id.rehydration_reference1).setVisibility(View.VISIBLE);
			    findViewById(R.id.rehydration_ref1_title).setVisibility(View.VISIBLE);
			}
		});
		
		rehydration_showreference2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			    v.setVisibility(View.GONE);
			    findViewById(R.id.rehydration_reference2).setVisibility(View.VISIBLE);
			    findViewById(R.id.rehydration_ref2_title).setVisibility(View.VISIBLE);
			}
		});	
		
		rehydration_showreference3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			    v.setVisibility(View.GONE);
			    findViewById(R.id.rehydration_reference3).setVisibility(View.VISIBLE);
			    findViewById(R.id.rehydration_ref3_title).setVisibility(View.VISIBLE);
			}
		});
		
		rehydration_showreference4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			    v.setVisibility(View.GONE);
			    findViewById(R.id.rehydration_reference4).setVisibility(View.VISIBLE);
			    findViewById(R.id.rehydration_ref4_title).setVisibility(View.VISIBLE);
			}
		});		
		
	}
	
	
	private void update() {
		// Each accordion is paired with the panel it toggles. This runs on every resume, so the
		// same titles and panels are reapplied each time the screen returns.
		rehydration_accordion_1.updateText(getString(R.string.rehydration_text_weight_estimate_methods), "");
		rehydration_accordion_1.setExpandLayout(findViewById(R.id.rehydratiom_info_1_panel));
		rehydration_accordion_2.updateText(getString(R.string.rehydration_text_assessment_of_dehydration), "");
		rehydration_accordion_2.setExpandLayout(findViewById(R.id.rehydratiom_info_2_panel));
		rehydration_accordion_3.updateText(getString(R.string.rehydration_text_rehydration_without_malnutrition), "");
		rehydration_accordion_3.setExpandLayout(findViewById(R.id.rehydratiom_info_3_panel));
		rehydration_accordion_4.updateText(getString(R.string.rehydration_text_rehydration_with_malnutrition), "");
		rehydration_accordion_4.setExpandLayout(findViewById(R.id.rehydratiom_info_4_panel));
		rehydration_accordion_5.updateText(getString(R.string.reassessment), "");
		rehydration_accordion_5.setExpandLayout(findViewById(R.id.rehydratiom_info_5_panel));
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_rehydration_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Up is treated as Back. The item is still passed to the superclass, whose result is
		// returned.
		if (item.getItemId() == android.R.id.home) {
    		onBackPressed();
    	}
    	
        return super.onOptionsItemSelected(item);
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    // Keep links without a host, or whose host starts with "file", inside the WebView.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Uri.getHost() is null for URLs with no authority, and those stay in the WebView
	        // together with hosts starting with "file".
	        String host = Uri.parse(url).getHost();
	        if (host == null || host.startsWith("file")) {
	            return false;
	        }
	        // Otherwise open the URL in an external browser
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        // This inner class uses the enclosing activity's startActivity, so an ACTION_VIEW
	        // handler such as a browser opens the link.
	        startActivity(intent);
	        // Returning true tells the WebView that the URL was handled, so it does not load the
	        // page itself.
	        return true;
	    }
	}


}
