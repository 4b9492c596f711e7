/*
 * Static helpers that act on a chosen listing: store the home city and state, pick a number and
 * open the dialer, save a favorite, and pick a state from a dialog. Phone numbers move both ways
 * between a listing's phoneNumbers and the shared SearchState.primaryPhone and secondaryPhone.
 * Numbers the listing already holds are copied into SearchState, and numbers SearchState holds
 * later overwrite or fill the listing. Which of the two numbers is dialed depends on how long ago
 * SearchState.phoneStartTime was set, compared with phoneTimeoutSeconds. Storage goes through
 * DatabaseHelper, and results reach the user as toasts.
 */
package com.evvator.numbersearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;

public class CallHelper {

    /**
     * Writes the two values under the keys city and state. saveSetting deletes any old row for a
     * key first, so each key keeps one row. Then it hides the soft keyboard tied to view's window.
     */
    public static void saveCityAndState(FragmentActivity activity, String city, String state, View view) {
        Setting citysetting = new Setting("city", city);
        Setting statesetting = new Setting("state", state);
        DatabaseHelper db = new DatabaseHelper(activity);
        db.saveSetting(citysetting);
        db.saveSetting(statesetting);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Picks a number for target from the listing and SearchState, and waits briefly if none
     * is known yet. With bStartCallActivity it opens the dialer and finishes the activity.
     */
    public static void doCallBusiness(FragmentActivity activity, listing target, int index, boolean bStartCallActivity) {
        try {
            // A negative index becomes 0, so callIndex is at least 0 after this step.
            if(index < 0) {
                SearchState.callIndex = 0;
            } else
            {
                SearchState.callIndex = index;
            }

            // A listing that already has numbers sets SearchState's pair from its first two. An
            // empty listing is seeded from SearchState when a primary is known. With only one
            // listing number, secondaryPhone keeps whatever it held before.
            if (target.phoneNumbers.size() > 0) {
                SearchState.primaryPhone = target.phoneNumbers.get(0);
                if(target.phoneNumbers.size() > 1) {
                    SearchState.secondaryPhone = target.phoneNumbers.get(1);
                }
            } else if(SearchState.primaryPhone != null) {
                target.phoneNumbers.add( 0, SearchState.primaryPhone );
                target.phoneNumbers.add( 1, SearchState.secondaryPhone );
            }
            String phoneNumber = null;

            if (SearchState.callIndex >= 0) {
                // With searchEnabled false, RequestScheduler dispatches before any number is
                // chosen.
                if (!SearchState.searchEnabled)
                    RequestScheduler.getInstance().dispatch();

                String message;

                if (target.phoneNumbers.size() > 0) {
                    // Gives the seconds since the last reply. With phoneStartTime 100 s ago and
                    // the 270 s timeout, the numbers count as fresh and the second is preferred.
                    // With the initial Date(0), the gap is decades, so primaryPhone is taken.
                    long diffSeconds = (new Date().getTime() - SearchState.phoneStartTime.getTime()) / 1000; // duration in seconds
                    phoneNumber = target.phoneNumbers.get(0);
                    if (target.phoneNumbers.size() > 1) {
                        if(diffSeconds <= SearchState.phoneTimeoutSeconds)
                            phoneNumber = target.phoneNumbers.get(1);
                    }
                    // A stale reply falls back to primaryPhone. A fresh one prefers secondaryPhone
                    // when set, and otherwise keeps the listing number picked above.
                    if (diffSeconds > SearchState.phoneTimeoutSeconds)
                        phoneNumber = SearchState.primaryPhone;
                    else if(SearchState.secondaryPhone != null)
                        phoneNumber = SearchState.secondaryPhone;

                    if(phoneNumber != null) {
                        // The SearchState numbers replace the listing's first two; a missing second
                        // is not added.
                        target.phoneNumbers.set( 0, SearchState.primaryPhone );
                        if (target.phoneNumbers.size() > 1)
                            target.phoneNumbers.set( 1, SearchState.secondaryPhone );
                        else if (SearchState.secondaryPhone != null)
                            target.phoneNumbers.add( 1, SearchState.secondaryPhone );
                    }
                    // If SearchState supplied nothing, the listing is the last source: its first
                    // number when stale, or its second when fresh and present.
                    if (phoneNumber == null && target.phoneNumbers.size() > 0) {
                        if (diffSeconds > SearchState.phoneTimeoutSeconds)
                            phoneNumber = target.phoneNumbers.get(0);
                        else if (target.phoneNumbers.size() > 1)
                            phoneNumber = target.phoneNumbers.get(1);
                        else if (phoneNumber != null && target.phoneNumbers.size() == 0) {
                            target.phoneNumbers.add(0, phoneNumber);
                            target.phoneNumbers.add(1, phoneNumber);
                        }
                    }
                }
                // Wait up to 8 rounds of half a second for a phone number to arrive.
                long diffSeconds = (new Date().getTime() - SearchState.phoneStartTime.getTime()) / 1000; // duration in seconds
                int count = 0;
                // The loop runs only while no number is known and the gap is below the timeout. It
                // sleeps the calling thread, so the caller blocks for up to about 4 s in all.
                while (phoneNumber == null && count < 8 && diffSeconds < SearchState.phoneTimeoutSeconds) {
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                        message = "Buscar número de teléfono.";
                    else
                        message = "Looking up phone number.";

                    // The first round is silent, so a number that arrives within half a second
                    // shows no lookup toast.
                    if (count > 0 && bStartCallActivity)
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                    Thread.sleep(500);
                    count++;
                    // Update the phoneNumber in case we get a different one while we are looping here.

                    diffSeconds = (new Date().getTime() - SearchState.phoneStartTime.getTime()) / 1000; // duration in seconds
                    // This is rechecked every round. At exactly phoneTimeoutSeconds the primary is
                    // taken, and the loop condition, which needs a smaller gap, then ends the
                    // wait.
                    if (diffSeconds >= SearchState.phoneTimeoutSeconds)
                        phoneNumber = SearchState.primaryPhone;
                    else
                        phoneNumber = SearchState.secondaryPhone;
                    // Once a secondary exists, the listing's first two numbers are rewritten from
                    // SearchState, so a later favorite or call sees them.
                    if (SearchState.secondaryPhone != null) {
                        if (target.phoneNumbers.size() > 0) {
                            target.phoneNumbers.set(0, SearchState.primaryPhone);
                            target.phoneNumbers.set(1, SearchState.secondaryPhone);
                        } else {
                            target.phoneNumbers.add(0, SearchState.primaryPhone);
                            target.phoneNumbers.add(1, SearchState.secondaryPhone);
                        }
                    }
                }

                // Only a non-empty number goes on. With bStartCallActivity false, the method ends
                // having only synced the numbers.
                if (phoneNumber != null && !phoneNumber.equals("")) {
                    String displayName = "";

                    // The name shown falls back from businessName to displayName, then to the
                    // first and last name joined by a space.
                    if (!(target.businessName == null || target.businessName.equals("")))
                        displayName = target.businessName;

                    if (displayName == null || displayName.equals("")) {
                        displayName = target.displayName;
                    }

                    if (displayName == null || displayName.equals("")) {
                        displayName = target.firstName + " " + target.lastName;
                    }

                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                        message = "Número de teléfono para " + displayName;
                    else
                        message = "Phone number for " + displayName;

                    if (bStartCallActivity) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                        activity.startActivity(intent);

                        // finish() does not stop this method, so the steps below still run. The
                        // pair and callIndex are reset so the next call starts without old
                        // numbers, and the main layout is shown and recorded.
                        activity.finish();


                        SearchState.primaryPhone = null;
                        SearchState.secondaryPhone = null;
                        SearchState.callIndex = -1;
                        activity.setContentView(R.layout.activity_main);
                        SearchState.contentLayoutId = R.layout.activity_main;
                    }
                } else if (bStartCallActivity) {
                    // With no number, the layout last recorded is restored and its progress bar is
                    // hidden, trying progress_main first and then progressContacts.
                    activity.setContentView(SearchState.contentLayoutId);
                    ProgressBar progressMain = (ProgressBar) activity.findViewById(R.id.progress_main);
                    if(progressMain == null)
                        progressMain = (ProgressBar) activity.findViewById(R.id.progressContacts);

                    if (progressMain != null)
                        progressMain.setVisibility(View.INVISIBLE);

                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                        Toast.makeText(activity, "No se puede conseguir el número de teléfono en este momento.\nIntente su búsqueda otra vez.", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(activity, "Can not get the phone number at this time.\nPlease try your search again.", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            // Any exception ends the attempt, with no toast.
            ex.printStackTrace();
        }
    }

    /**
     * Saves favorite only when some number is known. Otherwise nothing is stored and no message
     * is shown.
     */
    public static void makeFavorite(FragmentActivity activity, listing favorite) {
        DatabaseHelper db = new DatabaseHelper(activity);
        String message;

        // An empty listing takes SearchState's pair. A non-empty listing has its first two numbers
        // overwritten only when a primary is known.
        if (SearchState.primaryPhone != null || favorite.phoneNumbers.size() != 0) {
            if(favorite.phoneNumbers.size() == 0) {
                favorite.phoneNumbers.add( 0, SearchState.primaryPhone );
                favorite.phoneNumbers.add( 1, SearchState.secondaryPhone );
            } else {
                if(SearchState.primaryPhone != null) {
                    favorite.phoneNumbers.set(0, SearchState.primaryPhone);
                    if (favorite.phoneNumbers.size() > 1) {
                        favorite.phoneNumbers.set(1, SearchState.secondaryPhone);
                    } else {
                        favorite.phoneNumbers.add(1, SearchState.secondaryPhone);
                    }
                }
            }

            // saveFavorite stores only the first phone of the listing.
            db.saveFavorite(favorite);

            if (Locale.getDefault().getLanguage().equalsIgnoreCase("es"))
                message = "Favorito de hecho.";
            else
                message = "Favorite Made.";

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog listing the states; the chosen one is written to the button.
     * @param context Context the dialog is shown in
     * @param button Button to display the text of the State Selected
     * @param adapter ArrayAdapter for the State List
     */
    public static void onState(final Context context, final Button button, final ArrayAdapter<String> adapter){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title comes from the default_state_code string resource.
        builder.setTitle(context.getResources().getText(R.string.default_state_code));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, so the button shows that adapter item
                // unchanged.
                String stateName = adapter.getItem(which);
                button.setText(stateName);
                dialog.dismiss();
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
