/*
 * Shows the terms-of-use page with a back button and a side drawer whose item clicks open the
 * other screens of the app.
 */
package com.evvator.numbersearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

public class TermsOfUse extends CustomFragmentActivity {
	protected ImageView backButton;

	/**
	 * Drawer positions are not in branch order: 3 and 4 are the business searches, 5 is people, 6
	 * is telephone and 7 opens the location dialog. Position 8 only closes the drawer.
	 */
	protected void setupDrawer() {
		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		super.setDrawerItemListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		    	if (position == 0) {
					// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and
					// closes the screens above it instead of stacking another copy. The drawer is
					// not closed on this path.
					Intent myIntent = new Intent(TermsOfUse.this.activity, MainActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
					return;
		    	} else if (position == 1) {
		    		// Every other handled position closes the end-side drawer before acting, and
		    		// positions above 8 do nothing.
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doFavorites(view);
		    		
		    	} else if (position == 2) {
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doRecents(view);
		    		
		    	} else if (position == 5) {
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doPeopleSearch(view);
		    		
		    	}  else if (position == 3) {
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doBuisnessGovtSearch(view);
		    		
		    	}  else if (position == 4) {
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doBusisnessCategorySearch(view);
		    		
		    	} else if (position == 6) {
		    		drawer.closeDrawer(Gravity.END);
		    		TermsOfUse.this.doTelephoneSearch(view);
		    		
		    	} else if (position == 7) {
		    		drawer.closeDrawer(Gravity.END);
		    		
		            CustomDialogFragment myFragment = new CustomDialogFragment();
		            myFragment.show(TermsOfUse.this.getSupportFragmentManager(), "SetLocationDialog");
		    		
		    	} else if (position == 8) {
		    		drawer.closeDrawer(Gravity.END);
		    	}

			}
		}
		);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_use);
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.header);

		backButton=(ImageView)findViewById(R.id.backbtn_list);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// Runs after setContentView because setupDrawer looks up drawer_layout in the current
		// content.
		setupDrawer();
	}
}
