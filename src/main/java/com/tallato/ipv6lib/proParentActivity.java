package com.tallato.ipv6lib;

/**
 * Base of the monitor screens. It adds nothing to parentActivity.
 */
public class proParentActivity extends parentActivity {
}
