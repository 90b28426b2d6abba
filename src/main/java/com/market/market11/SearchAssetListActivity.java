package com.market.market11;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.util.Util;

import java.util.Locale;

/**
 * Shows the SearchAssetList UI. This displays a list of Assets which are the
 * results of a search request.
 */
public class SearchAssetListActivity extends AssetListActivity
{
	// Keep track of the query string. This is used when the next page of
	// Assets is requested.
	private String mQuery = "";
	private View mEmptyView;
	private String mCorrectedSearchQuery = "";
	/**
	 * Stays -1 until a response reports a non-negative count, which keeps the corrected footer
	 * hidden.
	 */
	private long mCorrectedTotalResultCount = -1;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setupSlimTitleBar(getString(R.string.search_asset_list_label), true);
		finishSetup();
		// Runs before startSetupActionChain, so an empty query can clear the auto start action
		// first.
		processSearchIntent();
		mEmptyView = Util.inflateView(R.layout.empty_search_results_list,
				this);
		setEmptyView(mEmptyView);
		startSetupActionChain(icicle == null);
	}

	@Override
	protected void setupContentView()
	{
		// The title is shown in the list as a column header, so no need to
		// show it here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_asset_list_screen);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// processSearchIntent reads getIntent(), so the new intent must be stored first.
		setIntent(intent);
		processSearchIntent();
		getLookupAssetsActionToRestart().start();
	}

	@Override
	protected int getLoadingString()
	{
		return R.string.searching_label;
	}

	private void processSearchIntent()
	{
		setTitle(R.string.searching_label);
		Intent intent = getIntent();
		mQuery = null;
		String referrer = null;
		// The query may also arrive in the Intent data i.e. The Uri.
		Uri intentData = intent.getData();
		if (intentData != null)
		{
			mQuery = Util.getQueryFromSearchUri(intentData);
			referrer = Util.getReferrerFromUri(intentData);
		}
		// A query taken from the Uri takes precedence over the SearchManager.QUERY extra.
		if (mQuery == null)
		{
			mQuery = intent
					.getStringExtra(SearchManager.QUERY);
		}
		if (mQuery != null)
		{
			// Trimming makes a whitespace-only query count as empty.
			mQuery = mQuery.trim();
		}
		if (TextUtils.isEmpty(mQuery))
		{
			// Tell the base class not to auto start.
			setAutoStartAction(null);
			String alertTitle;
			String alertMessage;
			if (intentData != null)
			{
				// The search was not given a query string from the web.
				alertTitle = getString(R.string.unexpected_label);
				alertMessage = getString(R.string.no_search_query_label);
			}
			else
			{
				// The query string is null or empty.
				alertTitle = getString(R.string.request_failed_title);
				alertMessage = getString(R.string.problem_in_query_description);
			}
			displayAlertMessage(alertTitle, alertMessage, true);
		}
		else
		{
			if (referrer != null)
			{
				// Record the referrer for the package named by a "pname:"
				// query.
				int index = mQuery.indexOf("pname:");
				if (index != -1)
				{
					// Everything after "pname:" is taken, e.g. "pname:com.example.app" gives
					// "com.example.app"; 6 is the length of "pname:".
					String packageName = mQuery
							.substring(index + 6);
					getVendingApplication().addPackageReferrer(packageName,
							referrer);
				}
			}
		}
	}

	@Override
	public AssetRequest getAssetRequest()
	{
		AssetRequest assetRequest = new AssetRequest();
		assetRequest.setQuery(mQuery);
		assetRequest.setStartIndex(mStartIndex);
		// Results are requested in pages of 10, starting at mStartIndex.
		assetRequest.setNumEntries(10L);
		return assetRequest;
	}

	@Override
	protected void checkToLoadMore(int firstVisibleItem,
			int visibleItemCount)
	{
		int firstShowingIndex = firstVisibleItem + visibleItemCount;
		// The adapter count includes header and footer rows, so it is larger than the number of
		// loaded assets.
		int lastShowingIndex = mAssetAdapter.getCount();
		if (Util.needLoadMore(firstShowingIndex, lastShowingIndex, mNumMatchingAssets))
		{
			mAssetPageLoader.loadMore();
		}
	}

	public long getNumMatchingAssets()
	{
		return mNumMatchingAssets;
	}

	public String getQuery()
	{
		return mQuery;
	}

	public String getCorrectedQuery()
	{
		return mCorrectedSearchQuery;
	}

	public long getCorrectedTotalResultCount()
	{
		return mCorrectedTotalResultCount;
	}

	@Override
	public void onLookupAssetsComplete()
	{
		View mainPage = findViewById(R.id.main_screen);
		mainPage.setVisibility(View.VISIBLE);
		View assetList = findViewById(R.id.assetList);
		assetList.setVisibility(View.VISIBLE);
		View progressAnimator =
			findViewById(R.id.progress_animator);
		progressAnimator.setVisibility(View.GONE);
		if (mNumMatchingAssets == 0)
		{
			TextView numberResultsTextView =
				(TextView) mEmptyView
						.findViewById(R.id.result_count_label);
			Spanned spanned =
				Html.fromHtml(
						getString(R.string.no_query_results_header_label));
			CharSequence text = TextUtils.expandTemplate(spanned,
					mQuery);
			numberResultsTextView.setText(text);
		}
		String correctedQuery = mAssetService.getCorrectedSearchQuery();
		// If no corrected query was returned, keep the old value.
		if (correctedQuery != null)
		{
			mCorrectedSearchQuery = correctedQuery;
		}
		long totalCorrectedAssets =
			mAssetService.getNumTotalCorrectedAssets();
		// If the number is negative, use the old value, Assume that
		// old value was set to a suitable place holder.
		if (totalCorrectedAssets >= 0)
		{
			mCorrectedTotalResultCount = totalCorrectedAssets;
		}
		VendingApplication vendingApplication =
			getVendingApplication();
		vendingApplication.getRecentSuggestions()
				.saveRecentQuery(mQuery, null);

		// Move the focus to the asset list.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				findViewById(R.id.assetList)
						.requestFocus();
			}
		});

		// Load the icon images for the corrected results.
		SearchAssetItemAdapter searchAdapter =
			(SearchAssetItemAdapter) mAssetAdapter;
		searchAdapter.loadBitmapsForCorrectedResults(Asset.AppImageUsage.ICON,
				-1);
	}

	@Override
	protected boolean isAlwaysShowListHeaders()
	{
		return false;
	}

	@Override
	protected AssetItemAdapter getAssetListAdapter()
	{
		return new SearchAssetItemAdapter(this, mHandler);
	}

	@Override
	public void onItemClick(AdapterView parent, View view,
			int position, long id)
	{
		SearchAssetItemAdapter setAdapter =
			(SearchAssetItemAdapter) mAssetAdapter;
		int itemViewTypeOrdinal = setAdapter.getItemViewType(position);
		// 3 is the corrected section footer.
		if (itemViewTypeOrdinal == 3)
		{
			// Start a search using the corrected query.
			Intent intent = new Intent();
			intent.setClass(getContext(),
					SearchAssetListActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, mCorrectedSearchQuery);
			startActivity(intent);
		}
		else
		{
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public Uri getReferrerUri(int position)
	{
		int rowIndex = position;
		VendingApplication vendingApplication =
			VendingApplication.getVendingApplication();
		Locale locale = vendingApplication.getApiClientContext().getUserLocale();
		String languageCode = locale.getLanguage();
		SearchAssetItemAdapter itemAdapter =
			(SearchAssetItemAdapter) mAssetAdapter;
		int itemViewType =
			itemAdapter.getItemViewType(rowIndex);
		// 1 is an asset row.
		if (itemViewType == 1)
		{
			// Converts the list position to an index within its section. Example: 3 corrected with
			// a footer, position 7 gives 2 after the headers and 1 after the footer, matching the
			// adapter's base index. Position 2 gives corrected index 1. Rows that are not assets
			// keep their list position.
			rowIndex--;
			int correctedAssetCount = itemAdapter.getCorrectedAssetsCount();
			if (correctedAssetCount > 0 && rowIndex >= correctedAssetCount)
			{
				rowIndex = rowIndex - correctedAssetCount - 1; //Also skip over the "Results for.." header
				boolean hasFooterSectionView = itemAdapter.hasCorrectedSectionFooterView();
				if (hasFooterSectionView)
				{
					rowIndex--;
				}
			}
		}
		Uri.Builder builder =
			AssetInfoActivity.getReferrer(
					"search", null, mQuery, rowIndex);
		builder.appendQueryParameter(
				"hl",
				languageCode);

		// mCorrectedSearchQuery starts as "" and is only ever set to non-null values, so this
		// parameter is always added, possibly empty.
		if (mCorrectedSearchQuery != null)
		{
			builder.appendQueryParameter("correctedQuery",
					mCorrectedSearchQuery);
		}
		if (itemViewType == 1)
		{
			// Check whether the selected result is part of the base search or part of the
			// corrected search.
			int correctedAssetCount = itemAdapter.getCorrectedAssetsCount();
			// Positions 1 through the corrected count are exactly the corrected rows, so the raw
			// position is enough here.
			boolean isCorrectedResult =
				(correctedAssetCount > 0 && position <= correctedAssetCount);
			if (isCorrectedResult)
			{
				builder.appendQueryParameter(
						"corrected",
						"true");
			}
		}
		return builder.build();
	}
}
