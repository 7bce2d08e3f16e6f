package com.tallato.ipv6lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the input screens. The static fields below are shared by every subclass and instance.
 */
public class userInputActivity extends parentActivity {
	
	protected static String Result="";
	protected static String input="";
	protected static String inputAddress=""; // uses the input as per the port
	protected static String restOfTheUrl="";
	protected static List<AsyncTask> allAsyncTasks = new ArrayList<AsyncTask>();

	protected void displayUserInput(){
		TextView textV = (TextView) findViewById(R.id.infospace);
		screenUtils.updateText(textV, divider()+"Your Input\t:\t" + input +divider(), false);
	}

	protected void displayResult(String Result){
		TextView textV = (TextView) findViewById(R.id.infospace);
		// This parameter hides the static Result field, which this overload leaves unchanged. The
		// new entry is placed above the existing text, so the newest result shows first.
		Result = "Your Input\t:\t"+input+"\n" + Result + "\n--- --- --- --- ---\n" + textV.getText().toString();
		textV.setText(Result);
	}

	protected void displayResult(){
		TextView textV = (TextView) findViewById(R.id.infospace);
		// Writes back into the static field, so Result ends up holding the whole displayed
		// history.
		Result = "Your Input\t:\t"+input+"\n" + Result + "\n--- --- --- --- ---\n" + textV.getText().toString();
		textV.setText(Result);
	}

	//=== Select and Read Given Address
	protected void readAddress(){
		TextView textV = (TextView) findViewById(R.id.textinput);

		// matches() must cover the whole string, so "\\s+" catches input made only of whitespace.
		if ( (textV.length()==0) || (textV.getText().toString().matches("\\s+"))){
			inputAddress = "" ; 
			input = "" ;
			restOfTheUrl = "" ;
			Toast.makeText(this, getResources().getString(R.string.blankInputError), Toast.LENGTH_SHORT).show();
		} else {
			input = textV.getText().toString();
			// remove the anything after \n
			String noLine = input.split("\n+")[0];
			// remove the rest of the url after the "/"
			inputAddress = noLine.split("/")[0];
			// remove the path field of the url and anything after the space followed by the path field. For input=[host.example. com] => inputAddress = [host.example.] 
			inputAddress = inputAddress.split("\\s+")[0];
			try { restOfTheUrl = "/"+noLine.split("/", 2)[1]; } catch (Exception e ) { }
		}
		// Runs on both branches. After blank input inputAddress is "", so nothing is added to
		// history.
		updateAutoComplete();
	}

	//=== text Autocomplete add new string to ipv6Util.histArray and displays in AutocompleteTextView
	protected void updateAutoComplete(){
		if ((inputAddress.length()==0) || (inputAddress.matches("\\s+"))){
			
		} else {
			ipv6Utility.addHistoryItem(inputAddress);	
			final AutoCompleteTextView autoC = (AutoCompleteTextView) findViewById(R.id.textinput);
			// The adapter is rebuilt over histArray so that the new entry appears among the
			// suggestions.
			autoC.setAdapter(new ArrayAdapter(this, R.layout.list_item, ipv6Utility.histArray));
		}
	}

	//=== text Autocomplete add new string to ipv6Util.histArray
	protected void updateAutoComplete(String inputName){

		if ((inputName.length()==0) || (inputName.matches("\\s+"))){		
		} else {
			// Records history only; unlike the no-argument overload, it does not refresh the
			// adapter.
			ipv6Utility.addHistoryItem(inputName);
		}
	}
	
	//=== read the port number from its text view
	protected void readPort(){
		TextView textV = (TextView) findViewById(R.id.portinput);
		// Stored as raw text; nothing here parses or checks the port.
		connect.port = textV.getText().toString() ;
	}

	//=== help function for display layout : divider
	protected String divider(){
		return "\n--- --- --- --- ---\n";
	}
	
	
	
	//===  Send Email
	public void sendSimpleEmail(View view) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// The subject format string takes inputAddress as its argument.
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(this.getResources().getString(R.string.email_subject_infotab), inputAddress));
		TextView tv = (TextView)findViewById(R.id.infospace);
		i.putExtra(android.content.Intent.EXTRA_TEXT, tv.getText());
		i.setType("plain/text");
		startActivity(i);
	}
	
	//=== Clear Results
	public void clear(View view) {
		TextView textV = (TextView) findViewById(R.id.infospace);
		textV.setText("");
	}
}
