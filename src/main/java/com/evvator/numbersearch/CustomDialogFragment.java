/*
 * Shows a cancelable, title-less dialog where the user types a city, with autocomplete suggestions
 * from the cities_array resource, and picks a state from LocationList.getStates(). onCreateDialog
 * sets up the window and onCreateView builds the views, wires both buttons and pre-fills them from
 * the stored "city" and "state" settings. onState opens a second list dialog whose choice becomes
 * the state button's text. The search button reads that text back and passes it with the city to
 * CallHelper.saveCityAndState, then dismisses.
 */
package com.evvator.numbersearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

public class CustomDialogFragment extends DialogFragment {

    AutoCompleteTextView cityInput;
    Button stateButton, searchButton;
    /**
     * Built in onCreateView and read by both the pre-fill lookup and onState, so onState only
     * works once onCreateView has run.
     */
    ArrayAdapter<String> stateAdapter;
    LayoutInflater inflater;
    ViewGroup container;

    public String[] items;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setCancelable(true);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        // Called on the dialog before the fragment's view is attached, because a window feature
        // cannot be requested once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        // Inflate the dialog layout.
        View v = inflater
                .inflate(R.layout.dialog_state, container, false);

        cityInput = (AutoCompleteTextView) v.findViewById(R.id.city_input);
        stateButton = (Button) v.findViewById(R.id.state_button);
        searchButton = (Button) v.findViewById(R.id.search_button);

        // The same array is kept in items and given to the adapter, so the suggestions are exactly
        // the resource's entries.
        items = getResources().getStringArray(R.array.cities_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),R.layout.item_view, items);

        cityInput.setAdapter(adapter);

        stateAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, LocationList.getStates());

        stateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onState(view);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The state comes from the button's label, so if nothing was stored or chosen the
                // button's layout text is what gets saved.
                CallHelper.saveCityAndState(
                        (FragmentActivity)CustomDialogFragment.this.getContext(),
                        CustomDialogFragment.this.cityInput.getText().toString(),
                        CustomDialogFragment.this.stateButton.getText().toString(),view);
                CustomDialogFragment.this.dismiss();
            }
        });

        DatabaseHelper database = new DatabaseHelper(this.getActivity());

        Setting city_setting = database.getSetting("city");
        Setting state_setting = database.getSetting("state");

        // A null stored value leaves the field as the layout defines it.
        if (city_setting.value != null)
            cityInput.setText(city_setting.value);

        if (state_setting.value != null) {
            // A stored state found in the adapter is shown as is; one missing from the list makes
            // getPosition return -1, and the first state is shown instead.
            int pos = this.stateAdapter.getPosition(state_setting.value);
            String value = pos >= 0 ? this.stateAdapter.getItem(pos) : this.stateAdapter.getItem(0);
            this.stateButton.setText(value);
        }

        return v;
    }

    public void onState(final View view) {

        new AlertDialog.Builder(this.getActivity())
                .setTitle(this.getResources().getText(R.string.reverse_number_title))
                .setAdapter(this.stateAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ((InputMethodManager) CustomDialogFragment.this.getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                        ((InputMethodManager) CustomDialogFragment.this.getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                view.getWindowToken(), 0);

                        String state = CustomDialogFragment.this.stateAdapter.getItem(which);
                        CustomDialogFragment.this.stateButton.setText(state);
                        dialog.dismiss();
                    }
                }).create().show();
    }

}
