/*
 * Backs a list view with a fixed list of categories, one two-line row each: the display name in
 * the first line and the subtitle in the second. A row is reused from the list view when one is
 * offered, and a fresh one is inflated otherwise.
 */
package com.market.market11;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.market.market11.model.GetCategoriesResponse.Category;

import java.util.List;

/**
 * Lists the subcategories of a category: its name, and its subtitle below.
 */
public class CategoriesWithAppsAdapter extends BaseAdapter {

    private final BaseActivity mActivity;
    private final List<Category> mCategories;

    public CategoriesWithAppsAdapter(BaseActivity activity, List<Category> subCategories) {
        mActivity = activity;
        mCategories = subCategories;
    }

    public int getCount() {
        return mCategories.size();
    }

    public Category getItem(int position) {
        return mCategories.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and not any key of the
        // category.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : mActivity.getLayoutInflater().inflate(
                android.R.layout.simple_list_item_2, parent, false);
        Category category = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(category.getCategoryDisplay());
        TextView subtitle = (TextView) row.findViewById(android.R.id.text2);
        subtitle.setText(category.getCategorySubtitle());
        // A reused row may still show the subtitle of its last category, so the visibility is set
        // on every call and not only when the subtitle is null.
        subtitle.setVisibility(category.getCategorySubtitle() == null ? View.GONE : View.VISIBLE);
        return row;
    }
}
