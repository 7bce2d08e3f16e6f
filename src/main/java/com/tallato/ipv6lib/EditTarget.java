/*
 * Activity that shows one Target in a form so the user can create, change or delete it. onCreate
 * reads the Target and the "isNew" flag from the launching Intent, and populateFields copies the
 * Target's values into the widgets. A protocol spinner listener shows or hides the port and
 * URL-trail fields and fills in default ports. saveTarget builds a fresh Target from the widgets,
 * composes its URI from protocol, host, port and trail, then adds it to or replaces tIn in
 * ipv6App.TL before persisting with storageUtils.saveTargetList and finishing. deleteTarget
 * removes tIn the same way after a confirmation dialog.
 */
package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

public class EditTarget extends userInputActivity {
    /**
     * Static application context from ipv6App, used for every resource lookup and toast in this
     * screen and shared by all instances.
     */
    static Context c = ipv6App.getContext();
    /**
     * Target received from the Intent; it fills the form and is also the key object passed to
     * updateTargetList and deleteFromTargetList.
     */
    Target tIn;

    /**
     * Starts empty and stays empty when Wi-Fi SSID enumeration throws, so the network spinner
     * still gets a list.
     */
    ArrayList<String> availableSsids = new ArrayList<>();
    /**
     * Taken from the "isNew" extra (default false); it blanks the port, hides the delete button
     * and makes saveTarget add instead of update.
     */
    boolean addingATarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before populateFields, which looks up every widget with
        // findViewById.
        setContentView(R.layout.edittarget_view);
        Log.d("IPv6", "INVOKING edittarget_view");
        tIn = getIntent().getParcelableExtra("targetClicked");
        addingATarget = getIntent().getBooleanExtra("isNew", false);

        populateFields();
    }

    private void populateFields() {

        Log.d("IPv6", "RECEIVED FROM BUTTON CLICK" + tIn.toString());

        Log.d("IPv6", "Size of histArray: " + ipv6Utility.histArray.length);

        // Display labels shown in the protocol spinner; they sit at the same positions as
        // R.array.probe_methods, so a spinner position maps back to the stored probe method.
        final String[] probeMethodsPrefix = c.getResources().getStringArray(R.array.probe_methods_prefix);

        /*DISPLAYS - Name override*/
        TextView fname = findViewById(R.id.fnameinput);
        fname.setText(tIn.getFname());

        /*DISPLAYS - Enable/Disable button*/
        ToggleButton tBtn = findViewById(R.id.toggleEnable);
        tBtn.setChecked(tIn.getEnable());

            /*Select the right field to display and set the visibility*/
        final String probeMethod = tIn.getProbeMethod();

        //Autocomplete host and restore last used values
        final AutoCompleteTextView autoView = findViewById(R.id.HostOrIPinput);
        // Host suggestions come from the shared history array ipv6Utility.histArray.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item, ipv6Utility.histArray);
        autoView.setAdapter(adapter);
        autoView.setText(tIn.getHost());

        final TextView colon = findViewById(R.id.colon);
        final TextView prttext = findViewById(R.id.porttext);
        final TextView prt = findViewById(R.id.portinput);

        Log.d("IPv6", tIn.getProbeMethod() + " Being Compared To " + c.getResources().getStringArray(R.array.probe_methods)[3]);
        // This runs before the spinner listener is attached, so the visibility tested here is the
        // layout's starting state. A new target gets a blank port so the listener can fill in the
        // protocol's default.
        if (prt.getVisibility() != View.GONE) {
            /*If we have an unset port, don't display zero. Leave blank for user to clear
            * and set. Also handles adding a target.*/
            if (addingATarget) {
                prt.setText("");
            } else { //modifying a target so lets put in the port for display
                Log.d("IPv6", "Modifying Target So Setting Port to tIn.getPort()");
                prt.setText(String.valueOf(tIn.getPort()));
            }
        }


        final TextView ut = findViewById(R.id.urlTrail);
        ut.setText(tIn.getUrlTrail());

        TextView ft = findViewById(R.id.ftinput);
        ft.setText(String.valueOf(tIn.getFt()));

        Spinner spinner = findViewById(R.id.protocolSpinner1);

        // Position 3 hides port and trail, position 0 shows the port only, and positions 1 and 2
        // show both. The listener runs again whenever a selection is set, including the one made
        // programmatically below.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 3) {
                    prt.setVisibility(View.GONE);
                    colon.setVisibility(View.GONE);
                    prttext.setVisibility(View.GONE);
                    ut.setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        colon.setVisibility(View.VISIBLE);
                        prt.setVisibility(View.VISIBLE);
                        prttext.setVisibility(View.VISIBLE);
                        // A default is written only into an empty port field, so a stored or typed
                        // port survives switching protocols; e.g. moving from HTTP to HTTPS keeps
                        // the HTTP port already present.
                        if (prt.getText().length() == 0) {
                            prt.setText(c.getResources().getString(R.string.defaultTCPport));
                        }
                        ut.setVisibility(View.GONE);
                    } else {
                        colon.setVisibility(View.VISIBLE);
                        prt.setVisibility(View.VISIBLE);
                        prttext.setVisibility(View.VISIBLE);
                        if (prt.getText().length() == 0 && position == 1) {
                            prt.setText(c.getResources().getString(R.string.defaultHTTPport));
                        }
                        if (prt.getText().length() == 0 && position == 2) {
                            prt.setText(c.getResources().getString(R.string.defaultHTTPSport));
                        }
                        ut.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner.setPrompt(c.getResources().getString(R.string.protocol_prompt));
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, probeMethodsPrefix));
        // The stored probe method's index in R.array.probe_methods picks the spinner position.
        // Setting it fires the listener above and so settles field visibility and default ports.
        spinner.setSelection(Arrays.asList(c.getResources().getStringArray(R.array.probe_methods)).indexOf(probeMethod));

        /*DISPLAYS - Type of Network*/
        RadioGroup rg = findViewById(R.id.typeOfNetworkSelection);
        // The saved network type is the radio button's child index, the same index saveTarget
        // reads back with indexOfChild, so the radio buttons' order in the layout defines the
        // stored values.
        RadioButton rb = (RadioButton) rg.getChildAt(tIn.getType());
        rb.setChecked(true);

        /*DISPLAYS - SSID list*/
        try {
            // Any exception while listing SSIDs is treated as Wi-Fi being off: the user sees a
            // toast and the list stays as it was.
            availableSsids = (ArrayList<String>) networkUtilities.enumerateWifiSSIDs();
        } catch (Exception e){
            Toast.makeText(c, c.getResources().getString(R.string.wifioff), Toast.LENGTH_LONG).show();
            Log.d("IPv6", c.getResources().getString(R.string.wifioff));
            e.printStackTrace();
            Log.d("IPv6", "SSIDS WIFI TURNED OFF " + availableSsids);
        }

        Log.d("IPv6", "FINAL SSIDS WIFI TURNED OFF OR ON " + availableSsids);

        MultiSpinner.MultiSpinnerListener listener = new MultiSpinner.MultiSpinnerListener() {
            @Override
            public void onItemsSelected(boolean[] selected) {
            }
        };

        MultiSpinner multiSpinner = findViewById(R.id.multi_spinner);
        // The saved SSIDs are passed as one comma-joined string, matching the comma split done in
        // saveTarget.
        multiSpinner.setItems(availableSsids, whatNetworksToShowAsSelected(), whatPromptToShowOnNetworkSpinner(), listener);

        if (addingATarget) {
            Button deleteButton = findViewById(R.id.deleteTargetButton);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private String whatNetworksToShowAsSelected() {
        Log.d("IPv6", "SSIDS TO SHOW AS SELECTED " + TextUtils.join(",", tIn.getSsids()));
        // Joins with commas so saveTarget can split the selection back on ",".
        return TextUtils.join(",", tIn.getSsids());
    }

    private String whatPromptToShowOnNetworkSpinner() {
        MultiSpinner multiSpinner = findViewById(R.id.multi_spinner);
        try {
            // If reading the spinner's selection throws NullPointerException, the target's stored
            // SSIDs are returned instead.
            return multiSpinner.getSelectedItems();
        } catch (NullPointerException e) {
            return whatNetworksToShowAsSelected();
        }
    }

    public void saveTarget(View view) {
        //Grab the fields for processing
        ArrayList<String> rayList = new ArrayList<>();

        Target tWorkOn;

        try {
            // A new Target is filled from the widgets rather than editing tIn, so tIn stays intact
            // as the key for updateTargetList.
            tWorkOn = new Target();
            TextView fnameview = findViewById(R.id.fnameinput);
            tWorkOn.setFname(fnameview.getText().toString());
            final ToggleButton tb = findViewById(R.id.toggleEnable);
            tWorkOn.setEnable(tb.isChecked());

            RadioGroup rg = findViewById(R.id.typeOfNetworkSelection);
            int radioButtonID = rg.getCheckedRadioButtonId();
            View rb = findViewById(radioButtonID);
            // Converts the checked button's view id into its position within the group, the form
            // in which the type is stored.
            int idx = rg.indexOfChild(rb);
            Log.d("IPv6", "TYPE OF NETWORK INDEX " + idx);
            tWorkOn.setType(idx);
            Log.d("IPv6", "TYPE OF NETWORK INDEX SAVED " + tWorkOn.getType());

            TextView ftview = findViewById(R.id.ftinput);
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // the save-error toast while the screen stays open.
            tWorkOn.setFt(Integer.parseInt(ftview.getText().toString()));

            Log.d("IPv6", "SSIDLIST SELECTED BY USER " + ((MultiSpinner) findViewById(R.id.multi_spinner)).getSelectedItems());
            tWorkOn.setSsidList(new ArrayList<>(Arrays.asList(whatPromptToShowOnNetworkSpinner().split(","))));

            final Spinner spinner = findViewById(R.id.protocolSpinner1);

            TextView hostview = findViewById(R.id.HostOrIPinput);
            TextView portview = findViewById(R.id.portinput);
            TextView uriview = findViewById(R.id.urlTrail);

            //Logic to check if IPv6 address entered
            String hostname = hostview.getText().toString();
            // A host with a colon followed by at least one character, such as "fe80::1", counts as
            // an IPv6 literal for TCP/HTTP/HTTPS and goes through addSqBrackets. Otherwise, and
            // always for position 3, removeSqBrackets is applied.
            if (hostname.matches(".*:.+") &&
                    (spinner.getSelectedItemPosition() == 0 ||
                            spinner.getSelectedItemPosition() == 1 ||
                            spinner.getSelectedItemPosition() == 2)
            ) {
                //Update autocomplete
                updateAutoComplete(hostname);
                hostname = storageUtils.addSqBrackets(hostname);
            } else {
                hostname = storageUtils.removeSqBrackets(hostname);
                updateAutoComplete(hostname);
            }

            // Validation runs after host normalization; a blank host or name aborts with a toast
            // and nothing is stored.
            if (hostname.length() == 0 || fnameview.getText().toString().length() == 0) {
                Toast.makeText(c, c.getResources().getString(R.string.targetsaveerrorblank), Toast.LENGTH_LONG).show();
                return;
            }

            //Deal with the ports
            String uri=c.getResources().getStringArray(R.array.probe_methods)[spinner.getSelectedItemPosition()] + "://" + hostname.split("/")[0];

            // The URI is built from the probe method at the spinner position, "://" and the host
            // up to its first "/", e.g. "example.com/x" keeps only "example.com". Which suffix
            // follows depends on which fields are visible: none for position 3, ":port" for TCP,
            // ":port" plus trail for HTTP/HTTPS.
            if (portview.getVisibility() == View.GONE && uriview.getVisibility() == View.GONE) {
                uri += "";
                tWorkOn.setUri(uri);
            } else if (portview.getVisibility() == View.VISIBLE && uriview.getVisibility() == View.GONE) {
                //check for blank ports
                if (portview.length()==0) portview.setText(c.getResources().getString(R.string.defaultTCPport));
                uri += ":" + portview.getText().toString();
                tWorkOn.setUri(uri);
            } else {//all 3 parts must be visible
                //check for blank ports
                if (portview.length()==0) {
                    // A blank port gets the HTTP or HTTPS default from the spinner position before
                    // joining, e.g. position 1, host "example.com", trail "/status" gives
                    // "…://example.com:" + defaultHTTPport + "/status".
                    if(spinner.getSelectedItemPosition()==1)portview.setText(c.getResources().getString(R.string.defaultHTTPport));
                    if(spinner.getSelectedItemPosition()==2)portview.setText(c.getResources().getString(R.string.defaultHTTPSport));
                }
                uri += ":" + portview.getText().toString() + uriview.getText().toString();
                tWorkOn.setUri(uri);
            }

            if (addingATarget) {
                // addToTargetList's boolean result decides the outcome: on true the list is
                // persisted and the screen closes; on false only an error toast appears and the
                // form stays open for correction.
                Boolean result = ipv6App.TL.addToTargetList(tWorkOn);
                if (result) {
                    storageUtils.saveTargetList();
                    Toast.makeText(c, String.format(c.getResources().getString(R.string.added), tWorkOn.getFname()), Toast.LENGTH_LONG).show();
                    finish();//Success, pops user back to previous screen
                } else {
                    Toast.makeText(c, c.getResources().getString(R.string.targetadderror), Toast.LENGTH_LONG).show();
                }
            } else {
               // tIn is replaced by the freshly built target and the whole list is persisted right
               // away.
               ipv6App.TL.updateTargetList(tIn, tWorkOn);
               storageUtils.saveTargetList();
                Toast.makeText(c, String.format(c.getResources().getString(R.string.saved), tWorkOn.getFname()), Toast.LENGTH_LONG).show();
                finish();//Success, pop the user back
            }
        } catch (Exception e) {
            //Show toast on failure.
            Toast.makeText(c, c.getResources().getString(R.string.targetsaveerror), Toast.LENGTH_LONG).show();
            Log.d("IPv6", "Exception while saving target");
            e.printStackTrace();
        }
    }

    public void deleteTarget(View view) {
        Log.d("IPv6", "Deleting" + tIn.toString());
        // Deletion takes place only when the user picks the positive button; the negative button
        // just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle((String.format(c.getResources().getString(R.string.deleteConfirmation), tIn.getFname())));
        alert.setPositiveButton(c.getResources().getString(R.string.yesString), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // tIn is removed, the list is persisted, and the activity finishes, so the user
                // does not return to a form for a deleted target.
                ipv6App.TL.deleteFromTargetList(tIn);
                Log.d("IPv6", "After Deletion " + ipv6App.TL.toJsonString());
                storageUtils.saveTargetList();
                dialog.dismiss();
                Toast.makeText(c, String.format(c.getResources().getString(R.string.deleted), tIn.getFname()), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        alert.setNegativeButton(c.getResources().getString(R.string.noString), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();

    }

    /**
     * Opens the Upseller activity; the View parameter gives it the signature of a click handler.
     */
    public void invokeUpsell(View target) {
        Intent intent = new Intent(this, Upseller.class);
        startActivity(intent);
    }

} /*End Class*/
