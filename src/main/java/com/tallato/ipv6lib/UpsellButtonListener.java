package com.tallato.ipv6lib;

import android.view.View;

/**
 * Click listener that does nothing.
 */
public class UpsellButtonListener implements View.OnClickListener
{
	 /**
	  * Clicks on views using this listener have no effect.
	  */
	 @Override
	    public void onClick(View v)
	    {
		}
	 
}
