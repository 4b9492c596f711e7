/*
 * Shows the listings for one search: onCreate reads the search parcel from the launching intent,
 * sets up the ad view and calls startSearch, which builds one of four request kinds and runs it on
 * a SearchTask. The task submits the request on a worker thread, hands the reply to
 * RequestScheduler, then calls showResults, which fills the list or shows a toast. Static
 * SearchState fields are shared across steps: searchEnabled decides sorting, lastQuery and
 * responseCode shape the empty message, and callIndex, primaryPhone and secondaryPhone carry the
 * numbers handed to CallHelper. pendingCallListing carries a listing from a CALL_PHONE request to
 * its grant in onRequestPermissionsResult.
 */
package com.evvator.numbersearch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.onelouder.adlib.AdView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchResults extends CustomFragmentActivity {
    /**
     * Listings from the latest reply. showResults replaces it only when given a non-null request,
     * so a null keeps the earlier list; the click, scroll and call handlers all index into it by
     * row position.
     */
    List<listing> results;
    Comparator<listing> sortComparator;
    protected ImageView backButton;
    AdView adView;
    search searchQuery;
    private final String adSpaceId = "boost411";
    private final int maxRetries = 3;
    /**
     * Set by doCallBusiness and read under request code 5 in onRequestPermissionsResult; it is not
     * cleared after the call is placed.
     */
    listing pendingCallListing = null;

    /**
     * Runs on the UI thread from SearchTask.deliverResult. A null or empty list gives a toast and
     * leaves the adapter untouched, while a non-empty list becomes the adapter's array; either way
     * the progress bar is hidden and the click listener is installed.
     */
    public void showResults(iEvvatorRequest request) {
        ProgressBar loading = (ProgressBar) findViewById(R.id.result_loading);
        ListView list = (ListView) findViewById(R.id.result_list);

        if (request != null) {
            results = request.getListings();
        }
        String msg = this.getString(R.string.noListings);

        if ((results != null && results.size() == 0) || (results == null)) {

            // responseCode picks the message: 400–499 gives reachRequestLimit, 500–998
            // reachDailyRequestLimit, exactly 999 reachTotalRequestLimit. Any other value keeps
            // noListings.
            if (SearchState.responseCode >= 400 && SearchState.responseCode < 500) {
                msg = this.getString(R.string.reachRequestLimit);
            } else if (SearchState.responseCode >= 500 && SearchState.responseCode < 999) {
                msg = this.getString(R.string.reachDailyRequestLimit);
            } else if (SearchState.responseCode == 999) {
                msg = this.getString(R.string.reachTotalRequestLimit);
            }
            // The last query text is appended to the message and then cleared, so a later empty
            // result with no new lastQuery shows only the bare message.
            if (SearchState.lastQuery != null) {
                msg += SearchState.lastQuery;
            }

            //Reset the lastQuery to null
            SearchState.lastQuery = null;

            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            // Anchored to the top centre and moved 300 pixels down from the top edge.
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 300);
            toast.show();
        } else if (results != null && results.size() > 0) {
            if (SearchState.searchEnabled) {
                // Sorting happens only when searchEnabled is set, which startSearch
                // decides for this query.
                Collections.sort(results, sortComparator);
            }
            // toArray takes a snapshot of the list in its current order, so the sort must run
            // before this line for the rows to appear sorted.
            list.setAdapter(new ListingAdapter(this, results.toArray()));

        }
        loading.setVisibility(View.INVISIBLE);

        final ListView listView = list;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long rowId) {
                // when a person taps a list item we want to
                // open the details

                if (RequestScheduler.getInstance().getPendingRequest() != null) {
                    RequestScheduler.getInstance().getPendingRequest().getListings().get(position).isSaved = true;
                }
                Intent resultDetails = new Intent(adapter.getContext(), ResultDetails.class);

                resultDetails.putExtra("listing", results.get(position));
                resultDetails.putExtra("position", position);
                startActivity(resultDetails);
            }

        });

        // Only category searches flag rows as seen. Each scroll callback sets isSelected on every
        // row from firstVisibleItem to the last visible position; for example rows 3 to 9 visible
        // out of 50 flags positions 3 through 9, and the bound check skips any position at or past
        // totalItemCount.
        if (searchQuery.type.equals("category")) {

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int last = listView.getLastVisiblePosition();
                    while (firstVisibleItem <= last) {
                        if (firstVisibleItem < totalItemCount) {
                            results.get(firstVisibleItem).isSelected = true;
                        }
                        firstVisibleItem++;
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    //Nothing here
                }
            });

        }

    }


    /**
     * On API 23 and above without CALL_PHONE, this asks for the permission, and the grant places
     * the call.
     */
    public void doCallBusiness(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The row's listing is kept for the grant, which places its call.
                if (view.getTag() != null)
                    pendingCallListing = results.get(((Integer) view.getTag()).intValue());

                // If the user has declined before, a dialog explains the need first; OK issues the
                // same request with code 5, and Cancel leaves everything unchanged.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE)) {

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.call_phone_title))
                            .setMessage(getString(R.string.call_phone_permission))
                            .setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(SearchResults.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            5);
                                }
                            }).setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Stay here
                        }
                    }).show();


                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            5);
                }

            } else if (view.getTag() != null) {
                // Permission is already held. The saved numbers are reset only when the tapped row
                // differs from the last call, then up to two are copied from the listing. For
                // example, phoneNumbers [A, B, C] gives primary A and secondary B; with only [A]
                // on the same row as before, secondary keeps its earlier value.
                int index = ((Integer) view.getTag()).intValue();
                //Reset the stored phone numbers if the listing changes
                if (SearchState.callIndex != index) {
                    SearchState.secondaryPhone = null;
                    SearchState.primaryPhone = null;
                }
                SearchState.callIndex = index;
                listing current = results.get(SearchState.callIndex);
                if (current.phoneNumbers.size() > 0) {
                    if (current.phoneNumbers.size() > 1) {
                        SearchState.secondaryPhone = current.phoneNumbers.get(1);
                    }
                    SearchState.primaryPhone = current.phoneNumbers.get(0);
                }
                CallHelper.doCallBusiness(this, current, SearchState.callIndex, true);
            }
        } else if (view.getTag() != null) {
            // Below API 23, CALL_PHONE is granted at install, so there is no runtime request and
            // the call goes straight through. This branch also stores the listing in
            // pendingCallListing.
            int index = ((Integer) view.getTag()).intValue();
            //Reset the stored phone numbers if the listing changes
            if (SearchState.callIndex != index) {
                SearchState.secondaryPhone = null;
                SearchState.primaryPhone = null;
            }
            SearchState.callIndex = index;
            pendingCallListing = results.get(SearchState.callIndex);
            if (pendingCallListing.phoneNumbers.size() > 0) {
                if (pendingCallListing.phoneNumbers.size() > 1) {
                    SearchState.secondaryPhone = pendingCallListing.phoneNumbers.get(1);
                }
                SearchState.primaryPhone = pendingCallListing.phoneNumbers.get(0);
            }
            CallHelper.doCallBusiness(this, pendingCallListing, SearchState.callIndex, true);
        }
    }

    /**
     * Passes the tapped view together with the current results to the parent's directions handler.
     */
    public void doDirections(View view) {
        super.doDirections(view, results);
    }

    /**
     * Builds the request from searchQuery.type. Any other type starts no task and leaves the
     * progress bar showing. A new SearchTask is made for each call, since an AsyncTask instance
     * can be executed only once. searchEnabled is set true for people and phone searches only, so
     * only their results are sorted with sortComparator.
     */
    public void startSearch() {
        SearchTask task = new SearchTask();
        ProgressBar loading = (ProgressBar) findViewById(R.id.result_loading);
        loading.setVisibility(View.VISIBLE);

        TextView headTitle = (TextView) findViewById(R.id.result_header_text);
        if (searchQuery.type.equals("people")) {

            // we will need to get a Evvator Request from the
            // search query and then run the query
            SearchState.searchEnabled = true;

            EvvatorResidentialRequest people = new EvvatorResidentialRequest();

            people.lastName = searchQuery.lastName;
            people.firstName = searchQuery.firstName;
            // People searches ask for 100 results, while business, category and phone searches ask
            // for 50.
            people.maxListings = 100;
            people.resultSize = 100;
            // City and state are sent only when both are non-null.
            if (searchQuery.city != null && searchQuery.state != null) {
                people.city = searchQuery.city;
                people.state = searchQuery.state;
            }
            // A zero latitude or longitude counts as no location; otherwise a 15 mile area around
            // the point is added. For example, latitude 40.7 with longitude 0.0 sends no geoCode
            // at all.
            if (searchQuery.latitude != 0.00f && searchQuery.longitude != 0.00f) {
                people.geoCode = new SearchArea();
                people.geoCode.latitude = searchQuery.latitude;
                people.geoCode.longitude = searchQuery.longitude;
                people.geoCode.radius = 15;
                people.geoCode.label = "miles";
            }

            headTitle.setText(searchQuery.firstName + " " + searchQuery.lastName);

            task.execute(people);
        } else if (searchQuery.type.equals("business")) {
            SearchState.searchEnabled = false;
            EvvatorBuisnessGovtRequest business = new EvvatorBuisnessGovtRequest();

            business.businessName = searchQuery.businessName;
            business.maxListings = 50;
            business.pageSize = 50;

            if (searchQuery.latitude != 0.00f && searchQuery.longitude != 0.00f) {
                business.geoCode = new SearchArea();
                business.geoCode.latitude = searchQuery.latitude;
                business.geoCode.longitude = searchQuery.longitude;
                business.geoCode.radius = 15;
                business.geoCode.label = "miles";
            }
            if (searchQuery.city != null && searchQuery.state != null) {
                business.city = searchQuery.city;
                business.state = searchQuery.state;
            }

            headTitle.setText(searchQuery.businessName);

            task.execute(business);
        } else if (searchQuery.type.equals("category")) {
            SearchState.searchEnabled = false;
            EvvatorBuisnessByCategoryRequest category = new EvvatorBuisnessByCategoryRequest();

            category.category = searchQuery.category;
            category.maxOrganicCount = 50;
            category.resultSize = 50;

            if (searchQuery.latitude != 0.00f && searchQuery.longitude != 0.00f) {
                category.geoCode = new SearchArea();
                category.geoCode.latitude = searchQuery.latitude;
                category.geoCode.longitude = searchQuery.longitude;
                category.geoCode.radius = 15;
                category.geoCode.label = "miles";
            }
            if (searchQuery.city != null && searchQuery.state != null) {
                category.city = searchQuery.city;
                category.state = searchQuery.state;
            }

            headTitle.setText(searchQuery.categoryLabel);

            task.execute(category);
        } else if (searchQuery.type.equals("phone")) {
            SearchState.searchEnabled = true;
            // Phone searches send only the number, with no location, city or state.
            EvvatorTelephoneRequest phone = new EvvatorTelephoneRequest();

            phone.phoneNumber = searchQuery.phoneNumber;
            phone.maxListings = 50;
            phone.resultSize = 50;

            headTitle.setText(searchQuery.formattedPhone);

            task.execute(phone);

        }
        super.setDrawerItemListener(null);
    }


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before any findViewById lookup, because the back button, ad view and
        // result views all come from it.
        setContentView(R.layout.search_results);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.slide_menu_header);
        backButton = (ImageView) this.findViewById(R.id.header_nav_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent i = getIntent();

        // The launching intent must carry a search parcel under "search". onCreate and
        // startSearch dereference it with no null check.
        searchQuery = i.getParcelableExtra("search");

        adView = (AdView) findViewById(R.id.result_details_ad);
        AdView.a(this, adSpaceId);
        if (searchQuery.category != null) {
            AdView.a(this, "SEARCH", searchQuery.category);
        }
        adView.e();

        sortComparator = new ListingDistanceComparator(this);
        // A request still pending in the scheduler is dispatched before the new search is started.
        if (RequestScheduler.getInstance().getPendingRequest() != null) {
            RequestScheduler.getInstance().dispatch();
        }

        startSearch();
    }

    /**
     * onDestroy reaches the ad view after super, while onPause, onResume and onStart reach it
     * before calling super.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.b();
        }
    }


    @Override
    public void onPause() {
        if (adView != null) {
            adView.c();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.d();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        if (adView != null) {
            adView.e();
        }
        super.onStart();
    }

    @Override
    public void onStop() {

        adView.f();


        super.onStop();
    }

    /**
     * Request code 5 is the CALL_PHONE request from doCallBusiness. On a grant it reloads the
     * numbers from pendingCallListing and places the call with the current SearchState.callIndex;
     * a denial or an empty grantResults array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    }
                }
                break;
            }
            case 5: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (pendingCallListing != null) {
                        if (pendingCallListing.phoneNumbers.size() > 0) {
                            if (pendingCallListing.phoneNumbers.size() > 1) {
                                SearchState.secondaryPhone = pendingCallListing.phoneNumbers.get(1);
                            }
                            SearchState.primaryPhone = pendingCallListing.phoneNumbers.get(0);
                        }
                        CallHelper.doCallBusiness(this, pendingCallListing, SearchState.callIndex, true);
                    }

                }
                return;
            }
        }
    }

    /**
     * Runs one request: doInBackground submits it on a worker thread, and onPostExecute hands the
     * reply to deliverResult on the UI thread.
     */
    public class SearchTask extends AsyncTask<iEvvatorRequest, Void, iEvvatorRequest> {

        @Override
        // runs in background thread but can't update the ui
        protected iEvvatorRequest doInBackground(iEvvatorRequest... params) {
            return runRequest(params);
        }

        protected iEvvatorRequest runRequest(iEvvatorRequest... params) {

            SearchServiceClient client = new SearchServiceClient();
            iEvvatorRequest localResponse = null;

            try {
                // Any exception from submitQuery is replaced by a new EvvatorResidentialRequest,
                // so the catch path always returns a non-null object to onPostExecute.
                localResponse = client.submitQuery(params[0]);

            } catch (Exception e) {
                return new EvvatorResidentialRequest();

            }
            return localResponse;

        }

        @Override
        protected void onPostExecute(iEvvatorRequest result) {

            deliverResult(result);
        }

        protected void deliverResult(iEvvatorRequest result) {

            // The reply is scheduled before it is shown. An exception from either step, including
            // one thrown inside showResults or its handlers' setup, ends in the data_error toast
            // instead.
            try {
                RequestScheduler.getInstance().schedule(result);
                // try to show results but only if valid response from server
                // otherwise show data error
                showResults(result);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getBaseContext(), SearchResults.this.getString(R.string.data_error), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
