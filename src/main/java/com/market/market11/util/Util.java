package com.market.market11.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.market.market11.VendingApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class Util {

    private Util() {
    }

    /**
     * A convenience method that inflates a new view hierarchies from XML.
     * It defaults to inflate to a null parent.
     *
     * @param resource The resource ID of the view to inflate.
     * @param context The Context we are being called from.
     * @return The root View of the inflated hierarchies
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inflateView(int resource, Context context) {
        return (T)inflateView(resource, context, null);
    }

    /**
     * A convenience method that inflates a new view hierarchy from XML without
     * attaching it to the given parent.
     *
     * @param resource The resource ID of the XML to inflate
     * @param context The Context we are being called from.
     * @param parent The View whose layout parameters are used for the new hierarchy.
     * @return The root View of the inflated hierarchy.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inflateView(int resource, Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so parent only supplies layout params and the returned view is
        // the inflated root.
        return (T) inflater.inflate(resource, parent, false);
    }

    /**
     * Gets the asset ID from given info page uri.
     *
     * @return The asset ID from non-empty uir, null otherwise.
     */
    public static String getAssetIdFromInfoUri(Uri uri) {
        // Blank or whitespace-only values are treated as absent and give null.
        String assetId = uri.getQueryParameter("id");
        if (assetId != null) {
            assetId = assetId.trim();
            if (assetId.length() > 0) {
                return assetId;
            }
        }

        return null;
    }

    /**
     * Gets search query from given info page uri.
     *
     * @return The search query from non-empty uir, null otherwise.
     */
    public static String getQueryFromSearchUri(Uri uri) {
        String searchQuery = uri.getQueryParameter("q");
        if (searchQuery != null) {
            searchQuery = searchQuery.trim();
            if (searchQuery.length() > 0) {
                return searchQuery;
            }
        }

        return null;
    }

    /**
     * Gets the attribution referrer from the given uri.
     *
     * @param uri Uri to extract referrer value from.
     * @return The referrer parameter value from the uri, null otherwise.
     */
    public static String getReferrerFromUri(Uri uri) {
        String referrer = uri.getQueryParameter("referrer");
        if (referrer != null) {
            referrer = referrer.trim();
            if (referrer.length() > 0) {
                return referrer;
            }
        }

        return null;
    }

    /**
     * Convenience method for generating a publisher search query.
     *
     * @param publisher The publisher name
     * @return Search query for publisher
     */
    public static String getSearchQueryForPublisher(String publisher) {
        return "pub:" + publisher;
    }

    /**
     * Convenience method for generating a related apps search query.
     *
     * @param docId The docId (asset id) to search against
     * @return Search query for related apps
     */
    public static String getSearchQueryForRelated(String docId) {
        return "similar:" + docId;
    }

    /**
     * If necessary, replace "locale" with the user's current locale.
     *
     * @param str The String that may need locale substitution
     * @return The original String with locale substitution applied, if necessary
     */
    public static String replaceLocale(String str) {
        if (str.contains("%locale%")) {
            Locale locale = VendingApplication.getVendingApplication().getApiClientContext()
                    .getUserLocale();
            // Gives language, underscore, lowercase country, e.g. "en_us"; the language is left as
            // the Locale reports it.
            String tmp = locale.getLanguage() + "_" + locale.getCountry().toLowerCase();
            str = str.replace("%locale%", tmp);
        }
        return str;
    }

    /**
     * If necessary, replace "lang" and "region" with the user's current locale.
     *
     * @param str The String that may need locale substitution
     * @return The original String with locale substitution applied, if necessary
     */
    public static String replaceLanguageAndRegion(String str) {
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = VendingApplication.getVendingApplication().getApiClientContext()
                    .getUserLocale();
            // Both placeholders are replaced whenever either one is present.
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Checks to see if more items should be loaded by an expandable list.
     *
     * @param firstVisibleItem The scroll position
     * @param visibleItemCount The number of items loaded so far
     * @param totalItemCount The total number of items
     * @return True if more items should be loaded.
     */
    public static boolean needLoadMore(long firstVisibleItem, long visibleItemCount,
            long totalItemCount) {
        // firstVisibleItem must be above 0, so a list at the top never asks for more; with 20
        // loaded of 50, loading starts once item 17 is first visible.
        return firstVisibleItem > 0 && firstVisibleItem + 3 >= visibleItemCount
                && visibleItemCount < totalItemCount;
    }

    public static boolean isEmptyOrSpaces(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String streamToString(InputStream stream, int maxBytesToRead, String charsetName)
            throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, charsetName);
        char[] buffer = new char[4096];
        StringWriter sw = new StringWriter();
        int bytesRead = 0;
        int largestChunk = 0;
        // The first pass writes an empty chunk; each later pass writes the chunk read at the end
        // of the previous pass.
        do {
            sw.write(new String(buffer, 0, largestChunk));
            bytesRead += largestChunk;
            largestChunk = reader.read(buffer, 0, buffer.length);
        } while ((-1 == maxBytesToRead || bytesRead < maxBytesToRead) && largestChunk != -1);

        return sw.toString();
    }

    /**
     * Finds the (recursive) offset of a view relative to its ancestor. If you
     * just need the offset from a view's parent, use View.getTop().
     *
     * @param view The View that we are finding the offset of.
     * @param ancestor The ancestor View of the View that will provide the
     *        coordinate system
     * @param rect An (in/out) param that is used to compute the recursive
     *        offset. It is passed in to avoid constantly creating a new
     *        instance of a Rect.
     * @return The accumulated offsets between the View and its ancestor
     */
    public static int getViewOffsetToChild(ViewGroup ancestor, View view, Rect rect) {
        // The rect must start empty so only the view's own offset is added to it.
        rect.setEmpty();
        ancestor.offsetDescendantRectToMyCoords(view, rect);
        return rect.top;
    }

    /**
     * Converts a dip value into pixels.
     * @param context The context used to get display metrics
     * @param dips The dip value.
     * @return The dip value, in pixels.
     */
    public static int dipsToPixels(Context context, int dips) {
        // The product is truncated, not rounded: 3 dips at density 1.5 gives 4, not 5.
        return (int) ((context.getResources().getDisplayMetrics().density * dips));
    }

    /**
     * Gets the width and height dimensions of the device's screen. In that order.
     * @param context The application's context.
     * @return The screen dimensions, narrow screen dimension first.
     */
    public static Pair<Integer,Integer> getScreenDimensions(Context context) {
        final WindowManager windowManager = (WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Width is always the shorter side, so the result does not depend on rotation.
        final int width = Math.min(dm.widthPixels, dm.heightPixels);
        final int height = Math.max(dm.widthPixels, dm.heightPixels);
        return new Pair<Integer,Integer>(width, height);
    }

    /**
     * Traps empty country codes in defaultCountry string and sets
     * from TelephonyManager. Falls back to US if still empty.
     * @param ctx The context of the application.
     * @param defaultCountry The default country code that may be empty.
     * @return The country code, or US if empty.
     */
    public static String getDefaultCountry(Context ctx, String defaultCountry) {
        if (TextUtils.isEmpty(defaultCountry)) {
            final TelephonyManager tm = (TelephonyManager) ctx.
                    getSystemService(Context.TELEPHONY_SERVICE);
            final String tmCountry = tm.getSimCountryIso();
            // The SIM country is upper-cased to match the usual country code form.
            defaultCountry = tmCountry.toUpperCase();
        }
        // "US" is the final default when neither the argument nor the SIM gives a country.
        return TextUtils.isEmpty(defaultCountry) ? "US" : defaultCountry;
    }

    /**
     * Finds the full class name of a broadcast receiver given a package and action.
     *
     * @param context The application context.
     * @param applicationPackage Name of the package containing the class we are
     *        looking for.
     * @param intent An intent that has its action set.  The class name will be
     *        filled into this intent and it will be returned with a non-null value.
     * @return An intent with the class name filled in, or null if no class could
     *        be found.
     */
    public static Intent findReceiverName(Context context, String applicationPackage,
            Intent intent) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, 0);
        for (final ListIterator<ResolveInfo> i = infos.listIterator(); i.hasNext(); ) {
            final ResolveInfo result = i.next();
            // The first receiver in the given package wins; the intent passed in is changed and
            // returned.
            if (result.activityInfo != null &&
                    applicationPackage.equals(result.activityInfo.packageName)) {
                intent.setClassName(applicationPackage, result.activityInfo.name);
                return intent;
            }
        }
        Log.w("Cannot find billing receiver in package '" + applicationPackage +
                "' for action: " + intent.getAction());
        return null;
    }

    /**
     * Once true, it stays true for the life of the process.
     */
    private static volatile boolean sSystemWasUpgraded = false;

    /**
     * Determines if the system has been upgraded since we last checked by looking at if the
     * build fingerprint has changed. If we cannot determine this we assume that we HAVE been
     * upgraded.
     *
     * @return true if we have been upgraded, false otherwise.
     */
    public static boolean wasSystemUpgraded() {
        if (sSystemWasUpgraded) {
            return true;
        }

        final String buildFingerprint = Build.FINGERPRINT;
        final String lastBuildFingerprint = VendingPreferences.LAST_BUILD_FINGERPRINT.get();
        // The new fingerprint is stored on the first check after it changes, so later processes
        // see no upgrade; the static flag keeps this process answering true.
        if (buildFingerprint.equals(lastBuildFingerprint)) {
            // All good, nothing more to do
            return false;
        } else {
            sSystemWasUpgraded = true;
            VendingPreferences.LAST_BUILD_FINGERPRINT.put(buildFingerprint);
            return true;
        }
    }

    /**
     * Calculates the length of the longest string in a given collection of strings. Useful for
     * lining up text fields.
     *
     * @param collection A collection of strings
     * @return A number that represents the largest string.
     */
    public static int longestString(Collection<String> collection) {
        int largestSize = 0;
        for (String s : collection) {
            // An empty collection gives 0.
            largestSize = Math.max(largestSize, s.length());
        }
        return largestSize;
    }

    /**
     * A filter to use with EditText that makes only numbers, '-', and ' ' to be valid input.
     */
    public static class CreditCardNumberFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // previous char is used to determine the validity of a separator char.
            char prevChar;
            // With no char before the insertion point, prevChar is 0 and a leading separator is
            // rejected.
            if (dstart > 0) {
                prevChar = dest.charAt(dstart - 1);
            } else {
                prevChar = 0;
            }

            // We typically have 1 char to deal with; so we'll optimize for that.
            final int count = end - start;
            if (count == 1) {
                char ch = source.charAt(start);
                // Returning null keeps the input as typed; "" drops it.
                return (isAllowed(ch, prevChar)) ? null : "";
            }

            if (count == 0) {
                return null;
            }

            char[] buffer = new char[count];
            int idx = 0;
            boolean copied = false;
            for (int i = start; i < end; ++i) {
                char ch = source.charAt(i);
                if (isAllowed(ch, prevChar)) {
                    buffer[idx++] = ch;
                    // The check uses the last char kept, so in "1--2" only the first '-' survives.
                    prevChar = ch;
                } else {
                    // Character wasn't permitted to be added to our buffer, so
                    // we'll need to do a copy-on-write.
                    copied = true;
                }
            }

            // If the source is identical to what we put in our buffer, then just return null.
            // Otherwise, we need to return a new string.
            return (copied ? new String(buffer, 0, idx) : null);
        }

        private static boolean isNumber(char ch) {
            return ch >= '0' && ch <= '9';
        }

        private static boolean isSeparator(char ch) {
            return ch == ' ' || ch == '-';
        }

        private static boolean isAllowed(char ch, char prevChar) {
            // A separator is allowed only right after a digit, so two separators in a row are
            // refused.
            return isNumber(ch) || (isSeparator(ch) && isNumber(prevChar));
        }

        /**
         * Walks through the given CharSequence and grabs all of the numbers.
         *
         * @param sequence The sequence of chars to parse
         * @return A String consisting of only numeric digits.
         */
        public static String getNumbers(CharSequence sequence) {
            final StringBuilder sb = new StringBuilder();
            int count = sequence.length();
            for (int i = 0; i < count; ++i) {
                char ch = sequence.charAt(i);
                if (isNumber(ch)) {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }
}
