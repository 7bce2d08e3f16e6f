/*
 * Fetches a JSON news feed in an AsyncTask and lists its articles; onResume loads the top tech
 * feed, and the two buttons reload with either feed URL. onPreExecute shows a cancellable progress
 * dialog and doInBackground downloads the body into newsString. onPostExecute then runs ParseJson,
 * populateArticles and displayNews in that order, on the UI thread, each reading the field the
 * previous one set: articles, then articlesArrList. displayNews hands the list to
 * ArticleListAdapter, whose static list is also what the item-click dialog reads.
 */
package com.tallato.ipv6lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * v6news: Displays IPv6 News: retrieves the feed in a worker thread and lists the articles.
 * Provides links to get the full news article in the browser and sharing of articles via email.
 */
public class v6news extends parentActivity {

	/**
	 * A new dialog is made for each fetch. It is dismissed in onPostExecute, by Cancel and in
	 * onDestroy, so it is not left on a destroyed window.
	 */
	ProgressDialog pDialog;
	/**
	 * Written on the worker thread and read only in onPostExecute, after doInBackground has
	 * returned.
	 */
	private String newsString = ""; // JSON
    ArrayList<Article> articlesArrList;  // ArrayList of News articles
    JSONArray articles;   // Array of JSON News articles
    /**
     * Static app context, used to get strings inside the click dialogs.
     */
    static Context c =  ipv6App.getContext();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_view);
	}

	@Override
	public void onResume() {
		// Runs on every return to the foreground, so coming back to this screen always fetches the
		// feed again.
		super.onResume();
		// Get Top Tech News by default
		this.getNewsWrapper(getResources().getString(R.string.toptechnewsprovider));		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pDialog != null) pDialog.dismiss();
	}
	
	public void getNewsWrapper(String newsUrl){
		// Get News
		this.GetNews(newsUrl);
	}
	
	public static void articleSelected(){
		
	}
	
    // Show the parsed articles in the list
	public void displayNews(){
	    ListView listView =  (ListView) findViewById(android.R.id.list);
	    // The adapter keeps the list in a static field. The click listener below reads that same
	    // field, so a row position indexes the same Article the row shows.
	    listView.setAdapter(new ArticleListAdapter(this , articlesArrList));

	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> arg0, View v, final int finalposition, long X) {
	    		
	    		 AlertDialog.Builder builder = new AlertDialog.Builder(v6news.this);
    	         builder.setTitle(ArticleListAdapter.myArrayList.get(finalposition).getTitle());
    	         builder.setMessage(ArticleListAdapter.myArrayList.get(finalposition).getSummary());
    	         
    	         builder.setPositiveButton(c.getResources().getString(R.string.getFullArticle), new DialogInterface.OnClickListener() { 		
    	        	 public void onClick(DialogInterface dialog, int which) {
    	                  //Open a chosen article in the phone default browser 
    	                  openUrlInBrowser(ArticleListAdapter.myArrayList.get(finalposition).getUrl()) ;
    	        	      dialog.dismiss();
    	              }
    	         });
    	         
    	         builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {  
    	              public void onClick(DialogInterface dialog, int which) {  
    	            	  sendUrlInEmail(ArticleListAdapter.myArrayList.get(finalposition).getTitle(), ArticleListAdapter.myArrayList.get(finalposition).getUrl());
    		    	      dialog.dismiss();
    	              }  
    	         });
    	         
    	         // A null listener makes this button just close the dialog.
    	         builder.setNegativeButton(c.getResources().getString(R.string.readEnough), null);
    	         
    	         builder.show();
			}
        });
	}
	
	public void GetNews(final String url){
		// An AsyncTask instance can run only once, so each request builds a new task.
		GetNews newsTask = new GetNews();
		newsTask.execute(new String[]{url});
	} 
	
    public class GetNews extends AsyncTask<String, Void, Void> {
    	
		/**
		 * Per task: set in doInBackground, checked in onPostExecute to choose between a toast and
		 * the list.
		 */
		private String Error = null;
    	@Override
        protected void onPreExecute() {
    		
			pDialog = new ProgressDialog(v6news.this);
			pDialog.setMessage(getResources().getString(R.string.newsMessage));
			pDialog.setTitle(getResources().getString(R.string.app_name)+"| News");
			pDialog.setButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// cancel(true) interrupts the worker, and AsyncTask then calls
							// onCancelled instead of onPostExecute, so no parsing follows.
							cancel(true); 
							pDialog.dismiss();
						}
					});
			
			// The back key also cancels the dialog; this ties that to stopping the task as well.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) { cancel(true);  }
			});
			pDialog.show();
    	}
    	
		@Override
            protected Void doInBackground(String... args) {
                // Stops early when Cancel was pressed before the worker began.
                if (isCancelled()) return null;
                HttpURLConnection urlConnection = null;
                // Get News
    			try {     urlConnection = (HttpURLConnection) new URL( args[0] ).openConnection(); }
    				catch (MalformedURLException e) { Error = "Malformed news URL "+ e.getMessage(); }
    				catch (IOException e) { Error = "Error. Is Network OK? "+e.getMessage(); } 
    			// Opening failed and Error is already set, so onPostExecute shows the toast.
    			if (urlConnection == null) return null;

    			// Read Data
    			try {
    				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
    				// Keeps whatever networkUtilities.readStream returns for the response stream.
    				// The finally below disconnects whether or not the read succeeded.
    				newsString = networkUtilities.readStream(in);
    			} catch (IOException e) { Error = "Error. Is Network OK? "+e.getMessage(); }
    			
    			finally { urlConnection.disconnect(); }
    			
                return null;
            }
            
            @Override
            protected void onPostExecute(Void v) {
    			// The dialog goes first so that a toast or the list appears on a clear screen.
    			if (pDialog != null) pDialog.dismiss();
    			if (Error != null)
    				Toast.makeText(v6news.this, Error, Toast.LENGTH_LONG).show();
    			else if( !isCancelled() ) 
    			{
    				// Parse JSON to obtain JSON map
    		    	ParseJson(newsString);
    		    	// Build the article list
    		    	populateArticles();
    		    	// Populate News List
    		    	displayNews();
    			}
        	}
    }

    /**
     * Accepts two feed layouts: a top-level "results" array, or "response" holding a "docs" array.
     * If the text does not parse as a JSON object, jsonObj stays null and the NullPointerException
     * catch shows the error toast.
     */
    private void ParseJson(String results){
    	JSONObject jsonObj = null; 
		// nextValue returns the first JSON value of any type. A body starting with "[" gives a
		// JSONArray, the cast throws ClassCastException, and jsonObj stays null.
		try { jsonObj = (JSONObject) new JSONTokener(results).nextValue();
		} catch (JSONException | ClassCastException e) { e.printStackTrace();	}
		
		// Feed with a top-level "results" array
		try { articles = jsonObj.getJSONArray("results"); } 
		catch (JSONException e1) {
		// Feed with the articles in "response" -> "docs"
		try { articles = jsonObj.getJSONObject("response").getJSONArray("docs"); } 
		catch (JSONException e) {
			// Neither layout matched. articles is not reset here, so it keeps whatever an earlier
			// parse set.
			Toast.makeText(this, this.getResources().getString(R.string.newsUrlError), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			} 
		} catch (NullPointerException npe){
			Toast.makeText(this, this.getResources().getString(R.string.newsUrlError), Toast.LENGTH_LONG).show();
			npe.printStackTrace();
		}
	}
    
    private void populateArticles(){
    	articlesArrList = new ArrayList<Article>();
    	int count = 0;
    	// If articles was never set, count stays 0 and the screen shows an empty list along with
    	// the toast.
    	try { count = articles.length();
    	} catch (NullPointerException npe) { npe.printStackTrace();
		Toast.makeText(this, this.getResources().getString(R.string.newsGetError), Toast.LENGTH_LONG).show(); }
		
		for (int i = 0; i<count; i++ ){
    		JSONObject jsonObjectInner = null;
			// Throws JSONException when element i is not an object.
			try { jsonObjectInner = articles.getJSONObject(i); } 
			catch (JSONException e) { e.printStackTrace(); }
			Article a = new Article();
			for (int j=0; j<jsonObjectInner.length(); j++){
				// title as a plain field, else nested in "headline"
				try { a.title  = jsonObjectInner.getString("title"); 
				} catch (JSONException e) {
				try { a.title = jsonObjectInner.getJSONObject("headline").getString("main");  
				} catch (JSONException e1) { e1.printStackTrace();  } }
				
				try {	a.summary   = jsonObjectInner.getString("abstract");  
				} catch (JSONException e) { e.printStackTrace();  }

				try {	a.url       = jsonObjectInner.getString("url");  
				} catch (JSONException e1) {
				// Same fallback as the title: "url", else "web_url". A field stays null when
				// neither key exists.
				try {	a.url = jsonObjectInner.getString("web_url");  
				} catch (JSONException e) { e.printStackTrace(); } }

				try {	a.publishdate= jsonObjectInner.getString("published_date");  
				} catch (JSONException e) {
				// The date comes from "published_date", else from "pub_date".
				try {	a.publishdate = jsonObjectInner.getString("pub_date");  
				} catch (JSONException e1) { e1.printStackTrace(); } }
			}
			// One Article is added for every element, so the list size equals count even when
			// fields are missing.
			articlesArrList.add(a);
		}
    }

	//=== Buttons Function
	public void refreshtechnews(View view) {
		// Reloads the top tech feed through the same task path used on resume.
		getNewsWrapper(getResources().getString(R.string.toptechnewsprovider));
	}
	//=== Buttons Function
	public void refreshipv6news(View view) {					
		// Loads the IPv6 search feed instead, replacing the current list once it arrives.
		getNewsWrapper(getResources().getString(R.string.ipv6searchnewsprovider));
	}

	/**
	 * Holds plain strings with no setters; populateArticles fills the private fields directly,
	 * which the enclosing class is allowed to do.
	 */
	private class Article {
		
		private String title;
		private String summary;
		private String url;
		private String publishdate;
		
	public String getTitle(){
			return title;
		}
		public String getSummary(){
			return summary;
		}
		public String getUrl(){
			return url;
		}
		public String getPublishDate(){
			return publishdate;
		}
	}


	public static class ArticleListAdapter extends BaseAdapter {

		private LayoutInflater inflator;
		/**
		 * Static, so every adapter instance shares it. Each new adapter replaces the list, and the
		 * item-click dialog reads it directly.
		 */
		private static ArrayList<Article> myArrayList;
		
		public ArticleListAdapter(Context context, ArrayList<Article> arr)
		{
			myArrayList = arr;
			inflator    = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// A null list shows zero rows rather than failing.
			if (myArrayList == null) return 0; 
			else return myArrayList.size();
		} 

		public Object getItem(int position) {
			Object obj = null; 
			// A position out of range prints the stack trace and returns null.
			try { obj = myArrayList.get(position); }
			catch (Exception e) { e.printStackTrace(); }
			return obj;
		} 
		/**
		 * The position serves as the id, since articles carry no id of their own.
		 */
		public long getItemId(int position) { return position; }
		
		public static class ViewHolder {
			TextView title, summary, url, publishdate;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when there is none to reuse. The holder is kept in the tag
			// so a recycled row skips findViewById.
			if (convertView == null) {
				convertView = inflator.inflate(R.layout.news_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.newstitle);
				holder.publishdate  = (TextView) convertView.findViewById(R.id.newspublishdate);
				convertView.setTag(holder);
			}
			else {holder = (ViewHolder) convertView.getTag(); }

			// A row shows only the title and date; the summary and URL appear in the click dialog
			// instead.
			holder.title.setText(myArrayList.get(position).getTitle());
			holder.publishdate.setText(myArrayList.get(position).getPublishDate());
			return convertView;
		}
	}
}
