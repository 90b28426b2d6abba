/*
 * Wraps the base asset adapter to lay a search result list out in up to two sections: when
 * corrected assets exist, a corrected section header comes first, then those assets, an optional
 * footer, and then the result count header followed by the base results. Every position-based
 * method (getItemViewType, getItem, getAsset, getView) repeats the same offset arithmetic, so any
 * layout change must be made in all of them and in getCount together. Header text and counts are
 * read from the owning activity on each bind, and corrected assets build up from responses until
 * the adapter is cleared.
 */
package com.market.market11;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.market.market11.model.Asset;
import com.market.market11.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a list adapter for the
 * {@link SearchAssetListActivity}. It contains an asset list. It decorates
 * the list with column headers and footers.
 */
public class SearchAssetItemAdapter extends AssetItemAdapter
{
	/**
	 * Typed reference to the owning activity; it supplies the query, result counts and the
	 * corrected query used by the header and footer rows.
	 */
	private SearchAssetListActivity mActivity;

	/**
	 * Corrected assets shown ahead of the base results; its size drives every offset calculation
	 * in this adapter.
	 */
	private final List<Asset> mCorrectedAssets = new ArrayList<Asset>();

	public SearchAssetItemAdapter(SearchAssetListActivity activity,
			Handler handler)
	{
		super(activity, handler);
		mActivity = activity;
	}

	@Override
	public void onGetAssetsResponse(List<Asset> runningAssetList, List<Asset> assets)
	{
		super.onGetAssetsResponse(runningAssetList, assets);
		// Each response's asset list is appended, so lists from successive responses accumulate
		// here until clearAllAssetsWithNoNotification empties them.
		mCorrectedAssets.addAll(assets);
	}

	@Override
	protected boolean clearAllAssetsWithNoNotification()
	{
		// Reports a change if either the base lists or the corrected list had anything to clear.
		boolean changed = super.clearAllAssetsWithNoNotification();
		
		if (mCorrectedAssets.size() != 0)
		{
			mCorrectedAssets.clear();
			changed = true;
		}
		return changed;
	}

	// View types: 0 result count header, 1 asset, 2 corrected section header,
	// 3 corrected section footer.
	private int getItemViewType(int position, int correctedAssetsCount)
	{
		int itemViewType;
		
		// Example with three corrected assets and a footer: position 0 is type 2, 1 to 3 are type
		// 1, 4 is type 3, 5 is type 0, and 6 onward are type 1; without the footer the result
		// count header moves to position 4.
		if (correctedAssetsCount == 0)
		{
			itemViewType =  position == 0
					? 0
							: 1;
		}
		else if (position == 0)
		{
			itemViewType = 2;
		}
		else if (position <= correctedAssetsCount)
		{
			itemViewType = 1;
		}
		else
		{
			boolean hasCorrectedSectionFooter = hasCorrectedSectionFooterView();
			
			if (hasCorrectedSectionFooter
					&& position == correctedAssetsCount + 1)
			{
				itemViewType =  3;
			}
			else
			{
				int expectedResultCountHeader = correctedAssetsCount + 2;
				if (!hasCorrectedSectionFooter)
				{
					expectedResultCountHeader--;
				}
				itemViewType = position == expectedResultCountHeader
						? 0
								: 1;
			}
		}
		return itemViewType;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItemViewType(position, getCorrectedAssetsCount());
	}

	public int getCorrectedAssetsCount()
	{
		return mCorrectedAssets.size();
	}

	@Override
	public int getCount()
	{
		// Example: 10 base assets, 3 corrected assets and a footer give 10 + 1 + 3 + 1 + 1 = 16
		// rows. The result count header is counted only when base assets exist.
		int correctedAssetsCount = mCorrectedAssets.size();				
		int assetCount = super.getCount();
		int count = assetCount;
		
		if (assetCount > 0)
		{
			count++; // for RESULT_COUNT_HEADER
		}
		if (correctedAssetsCount > 0)
		{
			count += correctedAssetsCount + 1; // Plus corrected assets and a CORRECTED_SECTION_HEADER
			
			if (hasCorrectedSectionFooterView())
			{
				count++; // CORRECTED_SECTION_FOOTER
			}
		}
		return count;
	}

	public boolean isEmpty()
	{
      // Reports not empty until the adapter has been populated, so the empty view does not appear
      // before the first load finishes.
      return mAdapterPopulated
            && (super.getCount() == 0 && mCorrectedAssets.size() == 0);
	}

	public Object getItem(int position)
	{
		int correctedAssetsCount = mCorrectedAssets.size();		
		Object object;
		
		if (correctedAssetsCount == 0)
		{
			// Header rows have no backing item and return null.
			if (position == 0) return null;
			object = super.getItem(position - 1); // skip header
		}
		else if (position == 0)
		{
			object = null; // CORRECTED_SECTION_HEADER
		}
		else if (position <= correctedAssetsCount)
		{
			position--; // skip over CORRECTED_SECTION_HEADER
			object = mCorrectedAssets.get(position);
		}
		else
		{
			boolean hasCorrectedSectionFooter =
				hasCorrectedSectionFooterView();
			
			if (hasCorrectedSectionFooter
					&& position == correctedAssetsCount + 1)
			{
				object = null; // CORRECTED_SECTION_FOOTER
			}
			else
			{
				int expectedResultCountHeader = correctedAssetsCount + 2;
				if (!hasCorrectedSectionFooter) expectedResultCountHeader--;
				
				if (position == expectedResultCountHeader)
				{
					object = null; // RESULT_COUNT_HEADER
				}
				else
				{
					// Shifts past the corrected header, the corrected assets, the result count
					// header and, when present, the footer. With 3 corrected assets and a footer,
					// position 6 maps to base index 0.
					position -= correctedAssetsCount + 2;
					if (hasCorrectedSectionFooter) position--;
					
					object = super.getItem(position);
				}
			}
		}
		return object;
	}

	public Asset getAsset(int position)
	{
		int correctedAssetsCount = mCorrectedAssets.size();		
		Asset asset;
		
		// Callers pass asset-row positions; unlike getItem, this method does not test for header
		// or footer rows.
		if (correctedAssetsCount == 0)
		{
			asset = super.getAsset(position - 1); // skip header
		}
		else if (position <= correctedAssetsCount)
		{
			asset = mCorrectedAssets.get(position - 1); // skip over CORRECTED_SECTION_HEADER
		}
		else
		{
			boolean hasCorrectedSectionFooter = hasCorrectedSectionFooterView();

			position -= correctedAssetsCount + 2;
			if (hasCorrectedSectionFooter) position--;

			asset = super.getAsset(position);
		}
		return asset;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		int correctedAssetsCount = mCorrectedAssets.size();
		
		if (correctedAssetsCount == 0)
		{
			if (position > 0)
			{
				//correctedAssetsCount == 0, skip header
				view = super.getView(position - 1, convertView, parent);
			}
			else
			{
				// Recycled views are reused only within the same view type, which is why each
				// header builder can cast convertView directly.
				view = getResultCountHeaderView(convertView);
			}
		}
		else
		{
			if (position == 0)
			{
				view = getCorrectedSectionHeaderView(convertView);
			}
			else if (position <= correctedAssetsCount)
			{
				view = getCorrectedAssetView(position, convertView, parent);
			}
			else
			{
				boolean hasCorrectedSectionFooter = hasCorrectedSectionFooterView();
				
				if (hasCorrectedSectionFooter
						&& position == correctedAssetsCount + 1)
				{
					view = getCorrectedSectionFooterView(convertView);
				}
				else
				{
					int expectedResultCountHeader = correctedAssetsCount + 2;
					if (!hasCorrectedSectionFooter) expectedResultCountHeader--;
					
					if (position == expectedResultCountHeader)
					{
						view = getResultCountHeaderView(convertView);
					}
					else
					{
						// Uses the same offset as getItem, so that with no footer and 3 corrected
						// assets, position 5 binds base index 0.
						int superPosition = position
								- correctedAssetsCount - 2;
						if (hasCorrectedSectionFooter) superPosition--;
						
						view = super.getView(superPosition, convertView, parent);
					}
				}
			}
		}
		return view;
	}

	private View getCorrectedAssetView(int position, View convertView,
			ViewGroup parent)
	{
		// Position 0 is the corrected section header, so corrected asset i sits at position i + 1.
		Asset asset = mCorrectedAssets.get(position - 1);

		View view;
		if (convertView == null)
		{
			view = Util.inflateView(
					ViewType.SNIPPET_LIST_VIEW.getResourceLayoutId(),
					mContext, parent);
		}
		else
		{
			view = convertView;
		}
		
		ImageView imageView =
			(ImageView) view.findViewById(R.id.snippet_icon);
		BitmapDrawable bitmapDrawable;
		
		// The icon is set directly from the corrected asset's bitmaps or their loading placeholder
		// before the shared snippet binding fills in the rest.
		bitmapDrawable = getIconBitmapForCorrectedAsset(asset);
		imageView.setImageDrawable(bitmapDrawable);
		initializeSnippetListView(view, asset, parent);
		return view;
	}

	private View getResultCountHeaderView(View convertView)
	{
		TextView textView = (TextView) convertView;
		if (textView == null)
		{
			textView =
				(TextView) Util.inflateView(R.layout.result_count_header_view, mContext);
		}

		long totalResultCount = mActivity.getNumMatchingAssets();
		String searchQuery = mActivity.getQuery();
		CharSequence text;

		if (totalResultCount > 0)
		{
			String template;
			
			// The count is narrowed to int only to choose the plural form; the full long value is
			// still what gets formatted.
			template = mActivity.getResources().getQuantityText(R.plurals.results_header_label,
					(int) totalResultCount).toString();
			
			text = String.format(template, totalResultCount, searchQuery);
		}
		else
		{
			// With no results, the HTML template is expanded with the query in place of its
			// placeholder instead of going through String.format.
			Spanned spanned =
				Html.fromHtml(mActivity.getString(R.string.no_query_results_header_label));
			text = TextUtils.expandTemplate(spanned, searchQuery);
		}
		textView.setText(text);
		return textView;
	}

	private View getCorrectedSectionHeaderView(View convertView)
	{
		View view = convertView;
		if (view == null)
		{
			view = Util.inflateView(R.layout.corrected_section_header_view,
					mContext);
		}
		
		String correctedQuery = mActivity.getCorrectedQuery();
		String headerString = mActivity.getString(
				R.string.search_for_label); // template
		
		// Position of the '^' placeholder in the template.
		int queryStringPos = headerString.indexOf('^');
		
		TypedArray typedArray = mActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
	    ColorStateList defaultTextColors = typedArray.getColorStateList(typedArray.getIndex(0));
	    int mTextColorPrimary = defaultTextColors.getDefaultColor();
		
		CharSequence text =
			TextUtils.expandTemplate(headerString, correctedQuery);
		SpannableStringBuilder spannableString =
			new SpannableStringBuilder(text);
			
		// Color "correctedQuery" with the primary text color.
		spannableString.setSpan(new ForegroundColorSpan(mTextColorPrimary), queryStringPos, queryStringPos + correctedQuery.length(), 
			Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		TextView textView = (TextView)view;
		textView.setText(spannableString);
		return view;
	}

	private View getCorrectedSectionFooterView(View convertView)
	{
		View view = convertView;
		if (view == null)
		{
			view = Util.inflateView(R.layout.corrected_section_footer_view,
					mContext);
		}

		TextView textView =
			(TextView) view.findViewById(R.id.corrected_query_result_count_label);

		String correctedQuery = mActivity.getCorrectedQuery();
		long correctedResultCount =
			mActivity.getCorrectedTotalResultCount();
		Spanned spanned =
			Html.fromHtml(
					mActivity.getString(R.string.split_results_label)); // template
		// The template receives the corrected total count as its first argument and the corrected
		// query as its second.
		CharSequence text = TextUtils.expandTemplate(spanned,
				Long.toString(correctedResultCount), correctedQuery);
		textView.setText(text);
		return view;
	}

	public boolean hasCorrectedSectionFooterView()
	{
		int numberOfShowingResults = getCorrectedAssetsCount();
		long numberOfTotalResults = mActivity.getCorrectedTotalResultCount();
		// The footer appears only when more corrected results exist than are shown, for example 25
		// total against 3 shown; a negative total, such as the activity's initial -1, never
		// produces one.
		return numberOfTotalResults > numberOfShowingResults;
	}

	@Override
	public boolean isEnabled(int position)
	{
		int viewTypeOrdinal = getItemViewType(position);
		
		// The result count header is not selectable.
		return viewTypeOrdinal != 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// RESULT_COUNT_HEADER, CORRECTED_SECTION_HEADER, CORRECTED_SECTION_FOOTER and ASSET_LIST_VIEW
		return 4;
	}

	public void loadBitmapsForCorrectedResults(Asset.AppImageUsage appImageUsage,
			int assetImageType)
	{
		boolean needToLoadBitmaps = false;
		// This first pass only decides whether any corrected asset still lacks bitmaps, and it
		// stops at the first one found.
		for (int i = 0; i < mCorrectedAssets.size(); i++)
		{
			Asset asset = mCorrectedAssets.get(i);
			if (!asset.areBitmapsLoadedOrLoading(appImageUsage,
					assetImageType))
			{
				needToLoadBitmaps = true;
				break;
			}
		}

		if (needToLoadBitmaps)
		{
			// Load the icon images for the corrected results.
			List<Asset> assets = 
				new ArrayList<Asset>(mCorrectedAssets.size());
			List<ImageRequestParameters> imageParameters = 
				new ArrayList<ImageRequestParameters>(mCorrectedAssets.size());
			// if the bitmaps have not yet been downloaded; download them.
			int numRequestedImages = 0;
			for (int i = 0; i < mCorrectedAssets.size(); i++)
			{
				Asset asset = mCorrectedAssets.get(i);
				if (!asset.areBitmapsLoadedOrLoading(appImageUsage,
						assetImageType))
				{
					assets.add(asset);
					// The index i refers to the asset's position in mCorrectedAssets, not to its
					// list row.
					imageParameters.add(new ImageRequestParameters(i,
							appImageUsage, assetImageType));
					// Each asset is marked as loading and given placeholder images before the
					// request runs. Repeated calls then skip it, and getView shows the placeholder
					// in the meantime.
					asset.setLoadingBitmapsState(appImageUsage,
							assetImageType);
					
					// Set to loading image.
					List<BitmapDrawable> loadingImages = getLoadingImages(
							mContext, appImageUsage,
							assetImageType);

					asset.setLoadingBitmaps(appImageUsage,
							assetImageType, loadingImages);
					numRequestedImages++;
				}
			}
			if (numRequestedImages > 0)
			{
				ImagesRequest imagesRequest = new ImagesRequest(assets,
						imageParameters);
				mAsynchRunner.runRequest(imagesRequest);
			}
		}
	}
	
	private BitmapDrawable getIconBitmapForCorrectedAsset(
			Asset asset)
	{
		List<BitmapDrawable> bitmapDrawables =
			asset.getBitmapDrawables(
					Asset.AppImageUsage.ICON,
					-1);
		// Falls back to the loading drawable when the asset has no icon bitmaps yet.
		if (bitmapDrawables == null || bitmapDrawables.isEmpty())
		{
			// Bitmaps have not loaded yet. Use the loading drawable.

			bitmapDrawables = getLoadingImages(mContext,
					Asset.AppImageUsage.ICON,
					-1);
		}
		// Only a single drawable is accepted as the icon; a missing list, or any count other than
		// one, leaves the image cleared.
		if (bitmapDrawables == null || bitmapDrawables.size() != 1)
		{
			return null;
		}
		return bitmapDrawables.get(0);
	}

}
