/*
 * Places the app's widget through Robolectric's AppWidgetManager shadow once the app runs, waits
 * until the widget's text views hold all five promo strings, then checks that the promo area shows
 * and the loading view is gone.
 */
package com.market.market11;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home-screen widget placed by the user fills itself with the server's promoted apps.
 */
public class WidgetTest extends MarketTestCase {

    @Test
    public void widgetShowsPromotedApps() throws Exception {
        startApp();

        AppWidgetManager manager = AppWidgetManager.getInstance(
                RuntimeEnvironment.getApplication());
        final int id = shadowOf(manager).createWidget(MarketWidgetProvider.class,
                R.layout.market_widget);
        final List<String> promos = Arrays.asList("Notes that follow you", "Every unit at hand",
                "Your files, in order", "Mail in a tap", "A grid a day");
        // The widget view is fetched again on each poll, and containsAll ignores order and any
        // extra texts.
        assertTrue(MarketHost.waitFor(() -> texts(shadowOf(manager).getViewFor(id))
                .containsAll(promos), MarketHost.PATIENCE_MS));
        View widget = shadowOf(manager).getViewFor(id);
        assertTrue(widget.findViewById(R.id.promo_layout).getVisibility() == View.VISIBLE);
        assertTrue(widget.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /**
     * Collects texts depth first: a TextView, including subclasses such as Button, adds its text;
     * a ViewGroup adds its children's texts in child order; any other view adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
