/*
 * Shows a screen with a heading and one button for each entry of a string-array resource, where
 * each entry has the form "name|description". displayTypes fills table and the button row
 * together. Each button's tag holds its name, which displayAbout looks up in table to show the
 * description in a dialog.
 */
package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

public class typesOfv6 extends parentActivity {
	
	/**
	 * Holds name → description for the current screen. If two entries share a name, the later
	 * description replaces the earlier one, yet both buttons are still added.
	 */
	Hashtable table = new Hashtable();
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.typesv6_view);
    	displayTypes();
    }
    
	public void displayTypes() {
    	TextView textView = (TextView)findViewById(R.id.v6types);
    	textView.setText(getResources().getString(R.string.typesHeading));
		
		// each entry is "name|description"
		String typesofv6[] = getResources().getStringArray(R.array.typesOfv6Addresses);
		int i = 0;
		while (i < typesofv6.length ) {
			// The pipe is escaped because split takes a regex, and a bare "|" would match at every
			// position. An entry with no "|" has no element [1], so indexing it throws.
			table.put(getResources().getStringArray(R.array.typesOfv6Addresses)[i].split("\\|")[0], getResources().getStringArray(R.array.typesOfv6Addresses)[i].split("\\|")[1]);
			addButton (getResources().getStringArray(R.array.typesOfv6Addresses)[i].split("\\|")[0]);
			i++;
		}
	}
	
	private void addButton(String name) {
		 LinearLayout layout = (LinearLayout) findViewById(R.id.v6typesButts);
		 Button b  = new Button(this);
		 b.setText(name);
		 // The tag carries the name as the lookup key, so the click handler needs no captured
		 // variable.
		 b.setTag(name);
		 b.setOnClickListener(new View.OnClickListener() {
		         public void onClick(View view) {
		        	 displayAbout(view);
		     }
		 });
		 layout.addView(b);
	 }
	
	public View.OnClickListener displayAbout(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		String tagname = (String) view.getTag();		
		alertDialog.setTitle("About: "+tagname);

		// The dialog closes on an outside touch, the back key or OK; the OK listener is empty
		// because dismissal alone is enough.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		alertDialog.setMessage(table.get(tagname).toString());

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
		return null;
	}
}
