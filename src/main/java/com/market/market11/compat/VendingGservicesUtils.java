package com.market.market11.compat;

import android.content.Context;

import com.google.android.gsf.Gservices;

import java.util.HashMap;
import java.util.Map;

/**
 * Useful generic methods for obtaining Vending related GService values.
 *
 */
public class VendingGservicesUtils {

	/**
	 * Maps the source url of each vending url rewrite to its target url.
	 */
	public static Map<String, String> getUrlRewrites(Context context) {
	    // Keys and values are read from Gservices entries that carry the "url:" prefix.
	    final Map<String, String> vendingPhenotypes =
	        Gservices.getStringsByPrefix(context.getContentResolver(), "url:");
	    final Map<String, String> vendingUrlRewrites = new HashMap<String, String>();
	    for (String key : vendingPhenotypes.keySet()) {
	      if (key.contains("vending")) {
	        String keyValue = vendingPhenotypes.get(key);
	        // The value is expected to be "source <word> target". Because the split is limited to
	        // 3, the target keeps any spaces it contains; a value with fewer than three parts
	        // throws an exception.
	        final String[] pieces = keyValue.split(" ", 3);
	        // A later entry with the same source replaces an earlier one, and because HashMap
	        // order is undefined, which entry wins is not determined.
	        vendingUrlRewrites.put(pieces[0], pieces[2]);
	      }
	    }
	    return vendingUrlRewrites;
	 }
}
