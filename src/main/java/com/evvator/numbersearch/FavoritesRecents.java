/*
 * Shows the stored favorite listings and recent searches in one list, switching which adapter
 * backs the list according to mode. onCreate binds the views, then setupLists loads both lists
 * from DatabaseHelper once, builds their adapters and installs the click, long-click and drawer
 * listeners. Only after that is mode chosen from the "selected" intent extra, with favorites as
 * the default, and the matching show method called. The listeners read mode when an event arrives,
 * so a tap opens a favorite's details or reruns a recent search, and a long press offers deletion
 * only in favorites mode.
 */
package com.evvator.numbersearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class FavoritesRecents extends CustomFragmentActivity {

	protected ImageView pinIcon;
	ListView listView;
	TextView statusText;
	/**
	 * Set to "favorites" or "recents" here, or to whatever string the launching intent passed; any
	 * value other than "favorites" is handled as recents.
	 */
	String mode;

	List<listing> pendingListings = null;

	TextView favoritesButton;
	TextView recentsButton;

	DatabaseHelper favoritesStore;

	List<listing> favorites;
	List<search> recents;

	ArrayAdapter<listing> favoritesAdapter;
	ArrayAdapter<search> recentsAdapter;

	listing selectedListing;
	search selectedSearch;

	/**
	 * Kept so the anonymous listeners can build intents, since this inside them refers to the
	 * listener.
	 */
	Context context = this;

	/**
	 * Highlights the recents tab, empties the status text and swaps the recents adapter into the
	 * shared list view before onContentChanged is called.
	 */
	private void showRecents() {
		recentsButton
				.setBackgroundResource(R.drawable.favorites_recent_button_pressed);
		favoritesButton
				.setBackgroundResource(R.drawable.favorites_recent_button_not_pressed);
		statusText.setText("");
		listView.setAdapter(recentsAdapter);
		onContentChanged();
	}

	private void showFavorites() {

		favoritesButton
				.setBackgroundResource(R.drawable.favorites_recent_button_pressed);
		recentsButton
				.setBackgroundResource(R.drawable.favorites_recent_button_not_pressed);
		// Favorites mode shows the none_selected string, where recents leaves the status empty.
		statusText.setText(R.string.none_selected);
		listView.setAdapter(favoritesAdapter);
		onContentChanged();

	}

	public void setupLists() {

		// Both lists are read only once; a deletion below updates the store and the in-memory list
		// together, so the adapters never query the store again.
		favoritesStore = new DatabaseHelper(this);

		favorites = favoritesStore.getFavorites();
		recents = favoritesStore.getRecents();
		// We want the most recent ones on top, so reverse.
		Collections.reverse(recents);

		favoritesAdapter = new ArrayAdapter<listing>(this,
				android.R.layout.simple_list_item_1, favorites);
		recentsAdapter = new ArrayAdapter<search>(this,
				android.R.layout.simple_list_item_1, recents);

		listView.setLongClickable(true);

		// A long press deletes only in favorites mode; returning true consumes the press, while
		// returning false in recents mode leaves it unhandled.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				if (mode.equals("favorites")) {

					AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(
							parent.getContext());
					deleteBuilder
							.setMessage(
									"Are you sure you want to delete "
											+ favorites.get(position)
											+ " from favorites?")

							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											// The store row is deleted first, using the item still
											// at position; removing it from favorites afterwards
											// shifts later entries down, so deleting position 1 of
											// three moves the old position 2 to 1.
											favoritesStore
													.deleteFavorite(favorites
															.get(position));

											favorites.remove(position);
											// Setting the same adapter again makes the list redraw
											// from the shortened favorites list.
											listView.setAdapter(favoritesAdapter);
											FavoritesRecents.super
													.onContentChanged();

										}
									})

							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Cancel the dialog
										}
									});

					deleteBuilder.show();

					return true;
				}
				return false;
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				// The position indexes whichever list is shown: a favorite opens ResultDetails
				// with the listing extra, and any other mode opens SearchResults with the recent
				// search.
				if (mode.equals("favorites")) {

					selectedListing = favorites.get(position);

					Intent i = new Intent(context, ResultDetails.class);
					i.putExtra("listing", selectedListing);

					startActivity(i);
				} else {

					selectedSearch = recents.get(position);

					Intent i = new Intent(context, SearchResults.class);
					i.putExtra("search", selectedSearch);

					startActivity(i);

				}
			}
		});

		setupDrawer();

	}

	/**
	 * Drawer rows map by position: 0 returns to MainActivity, 1 and 2 switch this screen's mode in
	 * place without a new activity, 3 to 6 start the searches, 7 shows the location dialog and 8
	 * the terms of use; any other position does nothing.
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
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (position == 1) {
					drawerLayout.closeDrawer(Gravity.END);
					onFavoritesClicked(null);
				} else if (position == 2) {
					drawerLayout.closeDrawer(Gravity.END);
					onRecentsClicked(null);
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

					new CustomDialogFragment().show(getSupportFragmentManager(),
							"SetLocationDialog");

				} else if (position == 8) {
					drawerLayout.closeDrawer(Gravity.END);
					doTermsOfUse(view);
				}

			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites_recents);

		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		pinIcon = (ImageView) findViewById(R.id.pinIcon);

		listView = (ListView) findViewById(R.id.listView1);

		listView.setBackgroundResource(R.drawable.orange_gradient_bar);

		favoritesButton = (TextView) findViewById(R.id.favoritesButton);
		recentsButton = (TextView) findViewById(R.id.recentsButton);

		statusText = (TextView) findViewById(R.id.statusText1);

		// Must run after listView is found, since it attaches listeners to it, and before the show
		// methods below, which need its adapters.
		setupLists();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mode = extras.getString("selected");
			if (mode.equals("favorites")) {
				showFavorites();
			} else {
				showRecents();
			}
		} else {
			// Without extras the screen opens on favorites.
			mode = "favorites";
			showFavorites();
		}

	}

	public void onFavoritesClicked(View view) {
		mode = "favorites";
		showFavorites();

	}

	public void onRecentsClicked(View view) {
		mode = "recents";
		showRecents();
	}

}
