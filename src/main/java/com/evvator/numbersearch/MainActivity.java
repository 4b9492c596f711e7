/*
 * On creation it checks Google Play services and then, on API 23 and above, either reads the line
 * number into SearchState.lineNumber when READ_PHONE_STATE is already granted or clears that value
 * and asks for the permission, possibly through a rationale dialog whose refusal closes the
 * activity. The pin icon and drawer row 7 both show the location dialog under the tag
 * "SetLocationDialog", and isLocationDialogShowing looks it up by that same tag so a second copy
 * is not created. doNavDrawer toggles the end-side drawer unless that dialog is visible. A granted
 * result for request code 4 schedules a relaunch and ends the process.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Start screen. It asks for the phone-state permission, records the line number in SearchState, and
 * wires up the location pin and the drawer.
 */
public class MainActivity extends CustomFragmentActivity {


	protected ImageView pinIcon;
	ArrayAdapter<String> locationAdapter;
	/**
	 * Kept for the anonymous listeners, where this refers to the listener, and for system service
	 * lookups.
	 */
	final Context context = this;

	String[] items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		pinIcon = (ImageView) findViewById(R.id.pinIcon);
		pinIcon.setImageResource(R.drawable.icon_pin);
		pinIcon.setBackgroundColor(Color.TRANSPARENT);

		isPlayServicesAvailable();

		// Below API 23 the permission is granted at install, so the number is read directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				// The value is cleared while the permission is missing, so no earlier number stays
				// in SearchState.
				SearchState.lineNumber = null;
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getString(R.string.permission_alert_title))
							.setMessage(getString(R.string.permission_alert_message))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.permission_alert_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
								}
							})
							.setNegativeButton(getString(R.string.permission_alert_no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Refusing the rationale closes this screen without requesting
									// the permission.
									finish();
								}
							})
							.show();
				} else {
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
				}
			} else {
				SearchState.lineNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			}
		} else {
			SearchState.lineNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		}

		pinIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// An open drawer is closed first, and a new dialog is created only when no visible
				// one with the same tag exists.
				final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				}
				if (!isLocationDialogShowing())
					new CustomDialogFragment().show(getSupportFragmentManager(),
							"SetLocationDialog");
			}
		});

		TextView appVersion = (TextView) findViewById(R.id.tvApplicationVersion);
		appVersion.setText("V1.2.53 ");

		locationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item,
				LocationList.getLocations());





		// ***Now Drawer Specific

		setupDrawer();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Determine if Google Play services are available.
	 *
	 * @return true if Google Play services found, otherwise false.
	 */
	private boolean isPlayServicesAvailable() {
		// 0 means the services are available
		if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0) {
			// This prompts the user to install, update or enable the services; the method still
			// reports false for the current check.
			com.google.android.gms.common.GoogleApiAvailability.getInstance()
					.makeGooglePlayServicesAvailable(this);
			return false;
		}
		return true;
	}

	/**
	 * Determine if the location selection dialog is presently being shown.
	 *
	 * @return true if the dialog is present, otherwise false.
	 */
	private boolean isLocationDialogShowing() {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag(
				"SetLocationDialog");
		// A fragment that exists but is not visible counts as not showing, so a new dialog may
		// then be created.
		if (dialog != null && dialog.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void doNavDrawer(final View view) {

		// While the location dialog is visible the drawer button does nothing.
		if (!isLocationDialogShowing()) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);

			} else {
				// The soft keyboard is hidden through the clicked view's window token before the
				// drawer opens.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				try {
					drawerLayout.openDrawer(Gravity.END);
				} catch (Exception e) {
					drawerLayout.openDrawer(Gravity.END);
				}
			}

		}

	}


	/**
	 * Uses the same row positions as the favorites screen, except that rows 1 and 2 call
	 * doFavorites and doRecents and row 7 first checks that no location dialog is visible.
	 */
	protected void setupDrawer() {

		final DrawerLayout drawerLayout = (DrawerLayout) this
				.findViewById(R.id.drawer_layout);
		super.setDrawerItemListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (position == 0) {
					Intent intent = new Intent(context, MainActivity.class);
					// CLEAR_TOP brings an existing MainActivity in the back stack forward and
					// removes the activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (position == 1) {

					drawerLayout.closeDrawer(Gravity.END);
					doFavorites(view);
				} else if (position == 2) {
					drawerLayout.closeDrawer(Gravity.END);
					doRecents(view);
				} else if (position == 5) {
					drawerLayout.closeDrawer(Gravity.END);
					doPeopleSearch(view);
				} else if (position == 3) {
					drawerLayout.closeDrawer(Gravity.END);
					doBuisnessGovtSearch(view);
				} else if (position == 4) {
					drawerLayout.closeDrawer(Gravity.END);
					doBusisnessCategorySearch(view);
				} else if (position == 6) {
					drawerLayout.closeDrawer(Gravity.END);
					doTelephoneSearch(view);
				} else if (position == 7) {
					drawerLayout.closeDrawer(Gravity.END);
					// start new fragment showing locations
					if (!isLocationDialogShowing()) {
						new CustomDialogFragment().show(getSupportFragmentManager(),
								"SetLocationDialog");
					}
				} else if (position == 8) {
					drawerLayout.closeDrawer(Gravity.END);
					doTermsOfUse(view);
				}

			}

		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 4: {
				// An empty result array or a denial leaves the app running without any message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String appRestartMessage = "Application must restart to access new permissions.  Please restart.";
					// The Spanish text is chosen when the default locale's language code is es, in
					// any letter case.
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
						appRestartMessage = "Debe reiniciar la aplicación para acceder a nuevos permisos.  Reinicie.";
					Toast toast = Toast.makeText(context, appRestartMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 200);
					toast.show();
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request 0, so
					// the alarm relaunches this activity's current intent one second from now.
					PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
					// finish and System.exit end the activity and the process, and the alarm set
					// above starts the activity again.
					finish();
					System.exit(0);
				}
			}
			break;
		}
	}


}
