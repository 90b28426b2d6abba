/*
 * Search activity that adds nothing to SearchAssetListActivity.
 */
package com.market.market11;

public class QsbSearchActivity extends SearchAssetListActivity {
}
