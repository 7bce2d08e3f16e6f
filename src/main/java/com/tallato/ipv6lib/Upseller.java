package com.tallato.ipv6lib;

import android.os.Bundle;

/**
 * Opens the upsell page and closes.
 */
public class Upseller extends parentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GetPro();
        finish();
    }
}
