/*
 * Extends the shared tab screen with one more tab that hosts the health grid activity, then
 * selects a fixed starting tab.
 */
package com.tallato.ipv6;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.TabHost;

import com.tallato.ipv6lib.ipv6Utility;

public class ipv6UtilityFree extends ipv6Utility
{
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = super.getTabHost();

        String[] tabs = res.getStringArray(R.array.tabs);
        // an Intent object to launch the health grid tab
        Intent intent = new Intent().setClass(this, HealthGridPopulatorFree.class);

        // The tab label and tag come from index 6, so the tabs array needs at least seven entries.
        tabHost.addTab(tabHost.newTabSpec(tabs[6])
                .setIndicator(tabs[6], ResourcesCompat.getDrawable(res, R.drawable.ic_tab_health, null))

                .setContent(intent));


        // Picks the tab at position 2 by index, whatever tab sits there after the superclass setup
        // and the tab added above.
        tabHost.setCurrentTab(2);

    }
}
