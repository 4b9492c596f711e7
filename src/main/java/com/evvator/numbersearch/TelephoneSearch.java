/*
 * Phone-number search screen. Typed input is mirrored into digits, and the field shows those
 * digits formatted, for example (555) 123-4567. The search button and the keyboard search action
 * are active only at exactly ten digits. A search wraps an EvvatorTelephoneRequest, is saved to
 * recent searches and is opened through the inherited onSearch.
 */
package com.evvator.numbersearch;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TelephoneSearch extends EvvatorSearch {
	
	Button searchButton;
	CustomEditText searchField;
	
	/**
	 * Holds only the raw digits. The field text is rebuilt from it, so it is the source of the
	 * number, not the field.
	 */
	String digits = "";
	/**
	 * True while the watcher itself calls setText, so that nested change is not read as user
	 * input.
	 */
	boolean updatingText = false;
	
	/**
	 * First inserts a dash after six characters, then wraps the first three in parentheses.
	 * "5551234567" becomes "555123-4567" and then "(555) 123-4567". "12345" gives "(123) 45", six
	 * digits give "(555) 123-", and fewer than three characters are returned unchanged.
	 */
	private String formatPhone(String phoneNumber)
	{
		String formatted = phoneNumber;
		if (phoneNumber.length() >= 6) {
			formatted = phoneNumber.substring(0, 6) + "-" + phoneNumber.substring(6);
		}
		
		if (phoneNumber.length() >= 3) {
			formatted = "(" + formatted.substring(0, 3) + ") " + formatted.substring(3);
		}
		return formatted;

	}
	
	/**
	 * Binds the views of the current layout, so it must run after every setContentView;
	 * onResultsBack calls it again for that reason.
	 */
	public void setupForm() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setEnabled(false);
		searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
		searchField = (CustomEditText) findViewById(R.id.et_search);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {					
					if(digits.length() == 10)
					{
						search search = buildSearch ();				
						onSearch(searchField, search);		
					}				
					
				}
				
				
				return false;
			}
		});
		searchField.setDrawableClickListener
		(new EdgeListener() {
			   @Override
		        public void onEdgeReached(EdgeListener.Edge edge) {
		           switch (edge) {
		           case RIGHT:
		        	   // Tapping the right-edge drawable clears both digits and the field, keeping
		        	   // them in step.
		        	   digits = "";
		        	   searchField.setText("");
		        	   break;
		           default:
		       	    break;  
		           }
		        }
		    });
		
		
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(digits.length() == 10){
					searchButton.setEnabled(true);
					searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.dialog_button_shape));
					
				}
				else{
			
					searchButton.setEnabled(false);
					searchButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.disabled_dialog_button_shape));
				
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				// setText below fires this watcher again. updatingText makes that nested call only
				// move the cursor to the end and leave digits alone. A change that removes one
				// character drops the last digit, one that replaces a selection reads the digits
				// again from the field, and any other change appends the inserted text.
				if (!updatingText) {
					// Example: with digits "55512" and "7" typed, before is 0 and count is 1, so
					// digits becomes "555127" and the field is reset to "(555) 127-".
					String text = s.toString().substring(start, start + count);
					if (before == 1 && count == 0){
						//Back press
						if (digits.length() > 0) {
							digits = digits.substring(0, digits.length() - 1);
						}
					}else if (before > 0){
						digits = s.toString().replaceAll("[^0-9]", "");
					}else{
						digits = digits + text;
					}
					
					updatingText = true;
					searchField.setText(formatPhone(digits));
					updatingText = false;
				}else {
					searchField.setSelection(s.length());
				}
				
			}
		});
		
		setDrawerItemListener(null);

	}
	
	public void onClear(View view) {
		if (digits != null) {
			digits = "";
		}
		if (searchField != null) {
			searchField.setText("");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telephone_search);		
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		
		backButton=(ImageView)findViewById(R.id.backbtn_list);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		setupForm();
		

	}
	
	public void onResultsBack(View view) {
		setContentView(R.layout.activity_telephone_search);
		setupForm();
	}
	

	/**
	 * Every built search is saved to recents, repeats included. skipListings stays 0, so the
	 * request asks for the first page of up to 50 listings.
	 */
	public search buildSearch() {
		EvvatorTelephoneRequest request = new EvvatorTelephoneRequest();
		request.phoneNumber = digits;
		request.formattedPhone = formatPhone(digits);
		request.maxListings = 50;
		request.resultSize = 50;
		DatabaseHelper db = new DatabaseHelper(context);
		search search = new search(request);
		db.saveRecent(search);
		
		return search;
	}

	
	/**
	 * Unlike the keyboard action, this checks only that the field is not blank, so it searches
	 * with however many digits have been entered. A blank field shows a toast near the top
	 * instead.
	 */
	public void onSearch(View view) {
		String message = searchField.getText().toString();

		if (message.trim().length() == 0) {
			Toast toast = Toast.makeText(context, getString(R.string.please_enter_a_search_term), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200);
			toast.show();	 
		} else {

			search search = buildSearch ();				
			onSearch(view, search);				


		}
		
		
	}
}
