/*
 * Runs the checkout screen for a single asset. On start it gets auth tokens, then queues a
 * purchase post (plus asset, icon and carrier logo requests) through a shared forwarder. The post
 * response fills in the cart, prices, taxes, terms of service and the list of payment instruments.
 * Choosing a placeholder instrument opens an add-card, direct-debit or carrier setup activity, and
 * most results from those activities trigger a fresh post. The buy button sends a normal or
 * carrier-billed order, and the order response either finishes with RESULT_OK, shows an error
 * dialog, or re-authenticates and retries. mCurrentState decides what is shown and what each token
 * completion does, and it is saved in the instance bundle.
 */
package com.market.market11.billing;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.market.market11.AlertUtil;
import com.market.market11.AssetItemAdapter;
import com.market.market11.BaseActivity;
import com.market.market11.BaseActivity.AuthService;
import com.market.market11.R;
import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.api.BillingDatabase;
import com.market.market11.api.BillingParametersService;
import com.market.market11.api.CarrierService;
import com.market.market11.model.Address;
import com.market.market11.model.Asset;
import com.market.market11.model.Asset.AppImageUsage;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.CarrierCredentialsResponse;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.LocalBillingData;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchaseInfo.BillingInstrument;
import com.market.market11.model.PurchaseOrderRequest;
import com.market.market11.model.PurchaseOrderResponse;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductResponse;
import com.market.market11.model.PurchaseResult;
import com.market.market11.model.RiskHeaderInfo;
import com.market.market11.model.ShoppingCart;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract base for purchase pages. It implements the click, image-loaded and order listener
 * interfaces so that onCreate can register the activity itself with the forwarder. Subclasses
 * change its behaviour through the protected hooks for product type, signature hash and extra
 * requests.
 */
public abstract class BaseBuyPageActivity extends BasePurchaseActivity
      implements View.OnClickListener, AssetItemAdapter.OnImagesLoadedListener,
      PurchaseOrderAction.PurchaseOrderActionCarrierBillingListener,
      PurchaseOrderAction.PurchaseOrderActionListener {

  /**
   * Checkout phase. START_STATE has no cart and hides the buy controls. BUY has a cart and allows
   * purchase. CART_PURCHASE means an order has been sent. RETRY_PURCHASE_AFTER_AUTH makes the next
   * completed token fetch resend the saved order. The ordinal is stored in the bundle, so
   * reordering the constants changes how saved states are read back.
   */
  enum State {
    START_STATE,
    BUY,
    CART_PURCHASE,
    RETRY_PURCHASE_AFTER_AUTH;
  }
  /**
   * Changed only through setState. onOrderSuccess sets it to null, and after that displayWidgets
   * leaves the buy controls alone.
   */
  protected State mCurrentState;
  /**
   * Loaded once in onCreate. When it is null, the carrier billing option, the carrier logo request
   * and the carrier key on the post are all skipped.
   */
  private BillingParameter mCarrierBillingParameter;

  /**
   * Comes from the latest purchase info. It is sent with later posts that name an instrument, with
   * every order, and as an extra to child activities.
   */
  protected String mTransactionId;
  /**
   * Null means a new purchase post is needed. requestAssetAndPurchaseInfo only queues a post in
   * that case, and onRestart and invalidateAndRepost clear it to force one.
   */
  private PurchaseInfo mPurchaseInfo;
  /**
   * The server's instrument list with placeholder entries added. Its indexes match the adapter
   * strings and the positions in the selection dialog one to one.
   */
  private List<BillingInstrument> mBillingInstruments;
  private SelectPaymentAdapter mSelectPaymentAdapter;

  private PurchaseInfo.BillingInstrument mSelectedInstrument;
  /**
   * Null until a post succeeds. invalidateAndRepost and doPaymentSelected(-1) clear it again, and
   * while it is null the buy button stays disabled.
   */
  private ShoppingCart mCart;
  private AssetItemAdapter mAssetAdapter;

  /**
   * Tax strings from the previous cart, kept so a changed tax between two posts can be noticed.
   * Both are saved in and restored from the bundle.
   */
  private String mTaxExclusive;
  private String mTaxInclusive;

  /**
   * Registered in onCreate. Its positive action redraws the widgets and its negative action
   * cancels and finishes the activity.
   */
  private AlertUtil.MutableDialogAccessor mOrderErrorAccessor;

  /**
   * Obtained per activity class in onCreate and removed only when the activity is finishing. A
   * recreated activity therefore gets back the same post and order actions, asset adapter and
   * purchase info.
   */
  PurchaseResponseForwarder mForwarder;

  private Asset mAsset;
  protected PurchaseOrderAction mPurchaseOrderAction;
  protected PurchasePostAction mPurchasePostAction;

  protected BillingDatabase mBillingDatabase;
  private LocalBillingData mLocalBillingData;

  protected Button mBuyButton;
  private Button mSelectPaymentButton;
  private TextView mAccountName;

  protected ImageView mThumbnailView;

  /**
   * Empty hook. onCreate calls it after the dialogs are built and before the stored asset and
   * purchase info are displayed.
   */
  protected void initClass(Bundle bundle) {};

  protected void setupWidgets(View rootView, View layoutForTitleBar) {
    mSelectPaymentButton = (Button) rootView.findViewById(R.id.selectpayment_button);
    mBuyButton = (Button) rootView.findViewById(R.id.buy_button);
    // The button starts disabled. Only displayWidgets enables it, once a cart and a valid
    // instrument are present in BUY state.
    mBuyButton.setEnabled(false);
    mThumbnailView = (ImageView) layoutForTitleBar.findViewById(R.id.title_bar_thumbnail);
    mAccountName = (TextView) rootView.findViewById(R.id.account_name);
    mSelectPaymentButton.setOnClickListener(this);
    mBuyButton.setOnClickListener(this);
    // No purchase info exists yet, so the default refund policy is shown until setPurchaseInfo
    // calls this again with server data.
    setPolicyUrl(null, rootView);

    TextView buyPageFooter = (TextView) rootView.findViewById(R.id.buy_page_footer);
    // Placeholders in the footer string are filled with the current language and region before it
    // is parsed as HTML. The movement method makes its links clickable.
    String footerText = Util.replaceLanguageAndRegion(getString(R.string.buy_page_footer));
    buyPageFooter.setText(Html.fromHtml(footerText));
    buyPageFooter.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Shows the server's refund policy HTML when present, otherwise the localized default. Any cart
   * footer message is appended after it.
   */
  protected void setPolicyUrl(PurchaseInfo purchaseInfo, View rootView) {
    TextView refundPolicyView = (TextView) rootView.findViewById(R.id.refund_policy);
    String localizedPolicy =
      purchaseInfo != null && purchaseInfo.getRefundPolicyHtml() != null ?
      purchaseInfo.getRefundPolicyHtml() :
      getDefaultRefundPolicy();
    // mCart is still null during setupWidgets, so the footer is only added once a post has set the
    // cart.
    if (mCart != null && mCart.hasFooterMessage()) {
      localizedPolicy += mCart.getFooterMessage();
    }
    refundPolicyView.setText(Html.fromHtml(localizedPolicy));
    refundPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  protected String getDefaultRefundPolicy() {
    return Util.replaceLanguageAndRegion(getString(R.string.refund_policy));
  }

  /**
   * The price table, the tax notice and the tax notice title are always shown or hidden together.
   */
  private void displayTaxAndTotal(int visibility) {
    mRootView.findViewById(R.id.list_table).setVisibility(visibility);
    mRootView.findViewById(R.id.tax_notice).setVisibility(visibility);
    mRootView.findViewById(R.id.tax_notice_title).setVisibility(visibility);
  }

  private void displayFooter(int visibility) {
    mRootView.findViewById(R.id.buy_page_footer).setVisibility(visibility);
  }

  /**
   * Brings widget visibility in line with mCurrentState. Any other state, including null, leaves
   * the per-state widgets unchanged. The buy button is enabled only in BUY state, with a cart and
   * a selected instrument that is not invalid. In CART_PURCHASE it shows the total but stays
   * disabled while an order is pending.
   */
  private void displayWidgets() {
    // The account line is shown only when the checkout service has a preferred account. With no
    // checkout service it is left untouched.
    if (sCheckoutService != null) {
      Account account = sCheckoutService.getPreferredAccount();
      if (account != null) {
        mAccountName.setVisibility(View.VISIBLE);
        mAccountName.setText(account.name);
        mAccountName.setSelected(true);
      } else {
        mAccountName.setVisibility(View.GONE);
      }
    }
    if (mCurrentState == State.START_STATE) {
      displayTaxAndTotal(View.GONE);
      displayFooter(View.GONE);
      mSelectPaymentButton.setVisibility(View.GONE);
      mRootView.findViewById(R.id.buy_buttons_row).setVisibility(View.GONE);
      displayTOSWidget();
      mBuyButton.setEnabled(false);
    } else if (mCurrentState == State.BUY || mCurrentState == State.CART_PURCHASE) {
      displayTaxAndTotal(View.VISIBLE);
      displayFooter(View.VISIBLE);
      View buyPaymentLayout = mRootView.findViewById(R.id.select_payment_layout);
      if (buyPaymentLayout != null) {
        buyPaymentLayout.setVisibility(View.VISIBLE);
      }
      mRootView.findViewById(R.id.buy_buttons_row).setVisibility(View.VISIBLE);
      mSelectPaymentButton.setVisibility(View.VISIBLE);
      displayPriceAndTaxes();
      displayTOSWidget();
      if (mCart != null) {
        // The buy_button string takes the cart total as its format argument.
        String buttonText = String.format(getString(R.string.buy_button), mCart.getTotal());
        mBuyButton.setText(buttonText);
        if ((mSelectedInstrument != null) && !mSelectedInstrument.isInvalid() &&
          (mCurrentState != State.CART_PURCHASE)) {
          mBuyButton.setEnabled(true);
        } else {
          mBuyButton.setEnabled(false);
        }
      } else {
        mBuyButton.setEnabled(false);
      }
    }
  }

  private void displayTitleBar(Asset asset) {
    // Stays -1 when the asset has no raters, so its rating value is only used once someone has
    // rated it.
    float rating = -1.0f;
    if (asset.getNumRaters() > 0) {
      rating = (float) asset.getRating();
    }

    String priceText = null;
    // The cart price is preferred once a post has returned. Before that the asset's own price is
    // shown.
    if (mCart != null) {
      priceText = mCart.getItemPrice();
    } else {
      priceText = asset.getPrice();
    }
    displayTitleBar(asset.getTitle(), asset.getOwnerName(), rating, priceText);
    BitmapDrawable bitmap =
      (BitmapDrawable) mAssetAdapter.getBitmapAt(0, AppImageUsage.ICON);
    mThumbnailView.setImageDrawable(bitmap);
  }

  /**
   * Does nothing without a cart. Otherwise it copies the item price, the optional tax-exclusive
   * amount and the total into the title bar and the price table, and builds the tax notice.
   */
  protected void displayPriceAndTaxes() {
    if (mCart != null) {
      String itemPrice = mCart.getItemPrice();
      TextView priceTV =
        (TextView) mTitleBarView.findViewById(R.id.price_in_title);
      priceTV.setText(itemPrice);
      priceTV.setVisibility(View.VISIBLE);

      TextView itemPriceView =
        ((TextView) mRootView.findViewById(R.id.item_price));
      itemPriceView.setText(itemPrice);
      TableRow taxExclusiveRow = (TableRow) mRootView.findViewById(R.id.tax_exclusive_row);
      TextView taxExclusiveView = (TextView) mRootView.findViewById(R.id.tax_exclusive);
      // The tax-exclusive row is hidden when the value is null or empty, and its text is cleared
      // so that stale text does not remain.
      if (mCart.getTaxExclusive() != null && !"".equals(mCart.getTaxExclusive())) {
        taxExclusiveRow.setVisibility(View.VISIBLE);
        taxExclusiveView.setText(mCart.getTaxExclusive());
      } else {
        taxExclusiveRow.setVisibility(View.GONE);
        taxExclusiveView.setText("");
      }
      TextView totalPriceTV = (TextView) mRootView.findViewById(R.id.buy_total_price);
      totalPriceTV.setText(mCart.getTotal());
      StringBuilder sb = new StringBuilder();
      if (mCart.hasTaxMessage()) {
        sb.append(mCart.getTaxMessage());
      }
      // hasTaxChanged also stores the current values. So if the cart tax goes from "1.00" to
      // "1.20", the notice appears on this call but not on the next one with the same cart.
      if (hasTaxChanged()) {
        if (sb.length() > 0) {
          sb.append("\n");
        }
        sb.append(getString(R.string.two_step_tax_toast));
      }
      TextView taxNoticeTV = ((TextView) mRootView.findViewById(R.id.tax_notice));
      // Whenever there is any notice, the tax-exclusive amount turns the error color. Otherwise
      // the theme's secondary text color is resolved and applied, which undoes an earlier error
      // color.
      if (sb.length() > 0) {
        taxNoticeTV.setText(sb);
        taxExclusiveView.setTextColor(getResources().getColor(R.color.buy_eink_error_text_color));
      } else {
        taxNoticeTV.setText("");
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        taxExclusiveView.setTextColor(getResources().getColor(typedValue.resourceId));
      }
    }
  }

  /**
   * Compares the cart taxes with the values seen last, then stores the new ones. On the first post
   * both stored values are null, so the result is false. With a stored "1.00" and a cart value of
   * "1.20" it returns true and stores "1.20".
   */
  private boolean hasTaxChanged() {
    String taxExclusive = mCart.getTaxExclusive();
    String taxInclusive = mCart.getTaxInclusive();
    boolean taxChanged =
      ((mTaxExclusive != null) && !mTaxExclusive.equals(taxExclusive))
        || ((mTaxInclusive != null) && !mTaxInclusive.equals(taxInclusive));
    mTaxExclusive = taxExclusive;
    mTaxInclusive = taxInclusive;
    return taxChanged;
  }

  /**
   * Terms of service come either as inline HTML text (mTosText) or as a URL with checkbox text.
   * handleSuccessfulPost fills only one of the two.
   */
  private String mTosText;
  private String mTosCheckboxText;
  private String mTosUrl;
  private String mTosDialogLeadingSection;
  private String mTosDialogTitle;
  /**
   * Set only by the terms dialog buttons. It is reported to the server only for inline-text terms.
   */
  private boolean mTosAccepted;

  /**
   * Clears every terms field before a new post response is applied, so terms from an earlier post
   * cannot carry over.
   */
  private void resetTosFields() {
    mTosAccepted = false;
    mTosUrl =
    mTosDialogLeadingSection =
    mTosDialogTitle =
    mTosText = mTosCheckboxText = null;
  }

  private void displayTosErrorMessage() {
    Toast toast = Toast.makeText(this, R.string.alert_tos, Toast.LENGTH_LONG);
    toast.show();
  }

  /**
   * Checked before an order is placed. With URL terms the checkbox must be ticked. Inline-text
   * terms go through the modal dialog instead, where declining finishes the activity.
   */
  private boolean tosUrlAccepted() {
    if (mTosUrl == null) {
      // If there's no TOS URL then the user can not check or uncheck a
      // checkbox. So treat it as valid.
      return true;
    }

    CheckBox checkbox = (CheckBox) mRootView.findViewById(R.id.tos_checkbox);
    return checkbox.isChecked();
  }

  /**
   * Decides whether posts and orders carry the terms-accepted flag. For inline text it uses the
   * dialog result, for URL terms the checkbox, and with no terms it returns false, so no flag is
   * sent.
   */
  private boolean tosExplicitlyAccepted() {
    if (mTosText != null) {
      return mTosAccepted;
    } else if (mTosUrl != null) {
      CheckBox checkbox = (CheckBox) mRootView.findViewById(R.id.tos_checkbox);
      if (checkbox.isChecked()) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * With inline text, each call opens the terms dialog and the checkbox row stays hidden. With a
   * URL it fills the checkbox label and shows the row. With neither, the row is hidden.
   */
  private void displayTOSWidget() {
    View checkboxParent = mRootView.findViewById(R.id.buy_agree_checkbox_page);
    TextView checkboxTV = (TextView) checkboxParent.findViewById(2131165299);
    int visibility = View.GONE;
    if (mTosText != null && mTosText.length() > 0) {
      displayCheckoutTosDialog();
    } else if (mTosUrl != null && mTosUrl.length() > 0) {
      int urlStart = mTosCheckboxText.indexOf("BEGIN_LINK");
      int urlEnd = mTosCheckboxText.indexOf("END_LINK");
      if (urlStart >= 0 && urlEnd >= 0) {
        String firstPart = mTosCheckboxText.substring(0, urlStart);
        String urlPart =
          mTosCheckboxText.substring(
            urlStart + "BEGIN_LINK".length(), urlEnd);
        String secondPart =
          mTosCheckboxText.substring(urlEnd + "END_LINK".length());
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(firstPart);
        sb.append(urlPart);
        sb.append(secondPart);
        // The link opens the in-app terms dialog instead of leaving the activity.
        sb.setSpan(new ClickableSpan() {
          public void onClick(View unusedWidget) {
            displayCheckoutTosDialog();
          }
        }, firstPart.length(), firstPart.length() + urlPart.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        checkboxTV.setText(sb);
      } else {
        // Without markers, the read_tos_text string is formatted with the URL and parsed as HTML,
        // so the link opens the URL itself.
        Log.wtf("No ToS link for the checkbox");
        checkboxTV.setText(Html.fromHtml(String.format(getString(R.string.read_tos_text),
          mTosUrl)));
      }
      // Without this movement method, neither the clickable span nor the HTML link would receive
      // taps.
      checkboxTV.setMovementMethod(LinkMovementMethod.getInstance());
      visibility = View.VISIBLE;
    }
    checkboxParent.setVisibility(visibility);
  }

  /**
   * Builds a dialog that cannot be cancelled. It shows the header text, plus the inline terms or
   * the terms URL in a WebView. Accepting sets mTosAccepted and ticks the checkbox. Declining
   * shows a toast, sets RESULT_CANCELED and finishes the activity.
   */
  private void displayCheckoutTosDialog() {
    View contentView = Util.inflateView(R.layout.checkout_tos_dialog, this);
    final View progressBar = contentView.findViewById(R.id.checkout_tos_progress);
    final View tosMessage = contentView.findViewById(R.id.checkout_tos_message);
    TextView tosText = (TextView) contentView.findViewById(R.id.checkout_tos_text);
    tosText.setText(mTosDialogLeadingSection);
    WebView webView = (WebView) contentView.findViewById(R.id.checkout_tos_webview);
    // Inline text is loaded as UTF-8 HTML with no base URL. Otherwise the terms URL is loaded.
    if (!Util.isEmptyOrSpaces(mTosText)) {
      webView.loadDataWithBaseURL(null, mTosText, "text/html", "utf-8", null);
    } else {
      webView.loadUrl(mTosUrl);
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            mTosAccepted = true;
            CheckBox checkbox = (CheckBox)mRootView.findViewById(R.id.tos_checkbox);
            checkbox.setChecked(true);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            mTosAccepted = false;
            displayTosErrorMessage();
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
      }
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(mTosDialogTitle);
    builder.setView(contentView, 0, 0, 0, 0);
    builder.setPositiveButton(R.string.button_accept, dialogClickListener);
    builder.setNegativeButton(R.string.button_decline, dialogClickListener);
    builder.setCancelable(false);
    AlertDialog dialog = builder.create();
    dialog.show();
    // The accept button stays disabled until the terms have loaded
    final Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    accept.setEnabled(false);
    // When the page finishes loading, the progress bar is swapped for the message and accept
    // becomes available.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        tosMessage.setVisibility(View.VISIBLE);
        accept.setEnabled(true);
      }
    });
  }

  /**
   * Whether a mobile network is available. It is read once in onCreate and used to offer or
   * invalidate carrier billing.
   */
  private boolean mRadioNetworkAvailable;

  /**
   * Builds the dialog's labels and the matching instrument list: server instruments first, then an
   * optional carrier placeholder at the front, a credit card placeholder and an optional EFT
   * placeholder at the end. For example, two stored cards with carrier billing offered and GDD
   * allowed give [carrier, card A, card B, credit card, EFT]. It also finds the index to pre-check
   * and sets the select button text.
   */
  private void setupBillingInstrumentListWidget(PurchaseInfo purchaseInfo) {
    List<BillingInstrument> billingInstruments =
      purchaseInfo.getBillingInstruments();
    boolean userCanAddGdd = purchaseInfo.userCanAddGdd();
    purchaseInfo.getEligibleInstrumentTypes();
    SelectPaymentAdapter aa =
      new SelectPaymentAdapter(this, android.R.layout.select_dialog_singlechoice);
    int initial = -1;
    String instrumentString = null;
    String selectedInstrumentString = null;
    String invalidInstrumentText =
      (String) getString(R.string.invalid_payment);
    String carrierName = mLocalBillingData.getCarrierName();
    // When carrier billing is offered but has never been shown, any earlier choice is dropped so
    // the user has to pick again.
    if (shouldForceNewPaymentSelection()) {
      mSelectedInstrument = null;
    }
    if (billingInstruments != null) {
      int n = billingInstruments.size();
      for (int k = 0; k < n; k++) {
        BillingInstrument billingInstrument = billingInstruments.get(k);
        if (billingInstrument.getType() == BillingInstrument.Type.CARRIER_BILLING) {
          instrumentString = getString(R.string.pay_via_mobile_carrier_billing, carrierName);
          // Carrier billing can't be used without a radio network
          if (!mRadioNetworkAvailable) {
            billingInstrument.setInvalid(true);
          }
        } else if (billingInstrument.isInvalid()) {
          instrumentString =
            String.format(invalidInstrumentText, billingInstrument.getName());
        } else {
          instrumentString = billingInstrument.getName();
        }

        // A nonzero instrument status removes that instrument from the current selection.
        if (billingInstrument.hasInstrumentStatus() &&
            (billingInstrument.getInstrumentStatus() != 0)) {
            if (billingInstrument.equals(mSelectedInstrument)) {
                mSelectedInstrument = null;
            }
        }
        // Only a valid instrument equal to the current selection is pre-checked, and its label
        // becomes the select button text.
        if (billingInstrument.equals(mSelectedInstrument) &&
          !billingInstrument.isInvalid()) {
          initial = k;
          selectedInstrumentString = instrumentString;
        }
        aa.add(instrumentString);
      }
    }

    // If no instrument was selected highlight the "Select payment method"
    if (initial == -1) {
      mSelectPaymentButton.setText(R.string.buy_step1);
    } else {
      // Replaces the selection with the server's own object for the same instrument.
      mSelectedInstrument = billingInstruments.get(initial);
      if (mSelectedInstrument.isInvalid()) {
        doInvalidCard();
      } else {
        mSelectPaymentButton.setText(selectedInstrumentString);
      }
      syncSelectButtonAppearance(mSelectedInstrument);
    }

    // Add the carrier billing option if it is allowed
    if (shouldAddCarrierBilling()) {
      // Inserted at position 0 in both the adapter and the list so their indexes stay aligned. The
      // pre-checked index moves by one, so a selected index of 2 becomes 3.
      aa.insert(getString(R.string.pay_via_mobile_carrier_billing, carrierName), 0);
      BillingInstrument carrierBilling =
          new PurchaseInfo.MockBillingInstrument(
          BillingInstrument.Type.CARRIER_BILLING, null, null);
      billingInstruments.add(0, carrierBilling);
      if (initial != -1) {
        // If we added carrier billing as the first item, then we've added one
        // before the selected instrument
        initial++;
      }
      // Flag the carrier ToS and address for review and reload the local
      // billing data.
      mBillingDatabase.setTosAndAddressNeedsReview();
      mLocalBillingData = mBillingDatabase.getLocalBillingData();
    }

    // Manually add the "Add credit card" option at the end of the list
    int lastItem;
    String ccLabel = getString(R.string.pay_via_credit_card);
    // Both appends use the adapter's current count as the index, which also equals the list size,
    // so the labels and instruments stay aligned.
    lastItem = aa.getCount();
    aa.insert(ccLabel, lastItem);
    BillingInstrument billingInstrument =
      new PurchaseInfo.MockBillingInstrument(BillingInstrument.Type.CREDIT_CARD, null, null);
    billingInstruments.add(lastItem, billingInstrument);

    // Manually add the GDD option if the user can add one.
    if (userCanAddGdd) {
      String addGDDLabel = getString(R.string.pay_via_eft);
      lastItem = aa.getCount();
      aa.insert(addGDDLabel, lastItem);
      billingInstrument =
        new PurchaseInfo.MockBillingInstrument(BillingInstrument.Type.EFT, null, null);
      billingInstruments.add(lastItem, billingInstrument);
    }

    mBillingInstruments = billingInstruments;
    mSelectPaymentAdapter = aa;
    mSelectPaymentAdapter.setBillingInstruments(billingInstruments);

    // The carrier logo may have loaded before the list existed. Applying it again now shows or
    // hides it based on whether the list contains carrier billing.
    setCarrierLogo(mCarrierLogoBitmap);
    // Gives the dialog the new adapter and pre-checked index. -1 means nothing is checked.
    mSelectPaymentDialog.setRequiredParams(aa, initial);
  }

  // Static so that the value persists across activity restarts
  private static boolean sCBForcingSelection;

  /**
   * Recomputes the static flag on each call. It is true only when carrier billing is offered and
   * the local data says it has not yet been shown.
   */
  private boolean shouldForceNewPaymentSelection() {
    sCBForcingSelection = shouldAddCarrierBilling()
                          && !mLocalBillingData.isCarrierBillingShown();
    return sCBForcingSelection;
  }

  /**
   * Offers carrier billing only if there is a carrier parameter, the data is provisioned but not
   * yet saved on the server, and a radio network is available. The subscriber currency must match
   * the cart currency, ignoring case, and the price in micros must not exceed the carrier's
   * transaction limit. For example, "USD" against "usd" with 990000 micros under a 5000000 limit
   * is offered, while 6000000 micros is not. It needs mCart to be set.
   */
  private boolean shouldAddCarrierBilling() {
    boolean show = false;
    if (mCarrierBillingParameter != null && mLocalBillingData.isProvisioned() &&
      !mLocalBillingData.isSavedOnServer() && mRadioNetworkAvailable) {
      CarrierProvisioningResponse response = mLocalBillingData.getProvisioningData();
      String currency = response.getSubscriberCurrency();
      long transactionLimit = response.getTransactionLimit();
      boolean isValidTransaction = currency != null
        && currency.equalsIgnoreCase(mCart.getPriceCurrency());
      long price = mCart.getPriceMicros();
      isValidTransaction =
        isValidTransaction && (price <= transactionLimit);
      show = isValidTransaction;
    } else {
      Log.d("isProvisioned(): %s isSavedonServer(): %s radio available? %s",
        mLocalBillingData.isProvisioned(), mLocalBillingData.isSavedOnServer(),
        mRadioNetworkAvailable);
    }
    return show;
  }

  // Returns true if List<PurchaseInfo.BillingInstrument> billingInstruments
  // contains a billingInstrument of type billingType
  private boolean containsBillingType(List<BillingInstrument> billingInstruments,
      BillingInstrument.Type billingType) {
    if (billingInstruments != null) {
      int numBillingInstruments = billingInstruments.size();
      for (int i = 0; i < numBillingInstruments; i++) {
        BillingInstrument instrument = billingInstruments.get(i);
        if (instrument.getType() == billingType) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * True as soon as one instrument is not invalid. An empty list gives false.
   */
  private boolean hasValidInstrument(List<BillingInstrument> billingInstruments) {
    int n = billingInstruments.size();
    for (int i = 0; i < n; i++) {
      BillingInstrument instrument = billingInstruments.get(i);
      if (!instrument.isInvalid()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shows an alert that the card is invalid. The current selection is not changed.
   */
  private void doInvalidCard() {
    Resources res = getResources();
    displayAlertMessage(res.getString(R.string.invalid_card_title),
      res.getString(R.string.complete_purchase_page_invalid_card_message));
  }

  /**
   * Queues all missing requests on the post action and starts it once, and only if something was
   * queued. The asset is requested only when it has not been loaded. The post is queued only when
   * mPurchaseInfo is null.
   */
  private void requestAssetAndPurchaseInfo() {
    boolean addedRequest = false;
    if ((mAsset == null) && addAssetRequest(mPurchasePostAction)) {
      addedRequest = true;
    }
    if (addAppIconRequest(mPurchasePostAction)) {
      addedRequest = true;
    }
    if (mPurchaseInfo == null) {
      addedRequest = true;
      PurchasePostRequest request;
      // With no selection, the post carries only the token and the asset id. With a selection it
      // also carries the transaction id and the chosen instrument id.
      if (mSelectedInstrument == null) {
        request =
          new PurchasePostRequest(sCheckoutToken, mAssetId);
      } else {
        request =
          new PurchasePostRequest(sCheckoutToken, mAssetId,
            mTransactionId, mSelectedInstrument.getId());
      }
      if (tosExplicitlyAccepted()) {
        request.setTosAccepted(true);
      }
      // Once carrier billing is provisioned and saved on the server, the post carries the carrier
      // instrument key from the local billing data.
      if (mLocalBillingData.isProvisioned() && mLocalBillingData.isSavedOnServer()
        && mCarrierBillingParameter != null) {
        request.setCarrierBillingInstrumentKey(mLocalBillingData);
      }
      setPurchasePostProductType(request);
      setSignatureHash(request);
      mPurchasePostAction.queuePostRequest(request);
      // Gray out the select payment method until purchase post has finished
      mSelectPaymentButton.setEnabled(false);
    }

    // The logo is requested only when it is not cached, for example after being restored from the
    // bundle.
    if ((mCarrierLogoBitmap == null) && requestCarrierBillingIcon()) {
      addedRequest = true;
    }

    if (addPurchaseProductRequest(mPurchasePostAction)) {
      addedRequest = true;
    }
    if (addedRequest) {
      mPurchasePostAction.start(this, mForwarder);
    }
  }

  /**
   * Defaults to MARKET_PRODUCT. Subclasses can override this to set a different product type on
   * the post.
   */
  protected void setPurchasePostProductType(PurchasePostRequest purchasePostRequest) {
    purchasePostRequest.setProductType(PurchaseInfo.ProductType.MARKET_PRODUCT);
  }

  protected void setPurchaseOrderProductType(PurchaseOrderRequest purchaseOrderRequest) {
    purchaseOrderRequest.setProductType(PurchaseInfo.ProductType.MARKET_PRODUCT);
  }

  /**
   * Queues the carrier logo request only when the carrier parameter has an icon id and the local
   * billing data is provisioned. It returns whether a request was queued.
   */
  private boolean requestCarrierBillingIcon() {
    boolean ret = false;
    if (mCarrierBillingParameter != null && mLocalBillingData != null &&
      mCarrierBillingParameter.hasIconId() && mLocalBillingData.isProvisioned()) {
      String iconId = mCarrierBillingParameter.getIconId();
      mPurchasePostAction.queueImageRequest(AppImageUsage.BILLING_ICON, iconId);
      ret = true;
    }
    return ret;
  }

  /**
   * Queues a request for the basic asset info for mAssetId. Its result reaches onAssetLoaded
   * through the forwarder. It always returns true.
   */
  protected boolean addAssetRequest(PurchasePostAction postAction) {
    AssetRequest assetRequest = new AssetRequest();
    assetRequest.addAssetId(mAssetId);
    assetRequest.setRetrieveExtendedInfo(false);
    mPurchasePostAction.queueAssetRequest(assetRequest, mForwarder);
    return true;
  }

  /**
   * Hook for subclasses. By default nothing is queued.
   */
  protected boolean addAppIconRequest(PurchasePostAction postAction) {
    return false;
  }

  /**
   * Hook for subclasses. A result arrives in onPurchaseProductResponse.
   */
  protected boolean addPurchaseProductRequest(PurchasePostAction postAction) {
    return false;
  }

  /**
   * Empty by default. Subclasses may add a signature hash to the post here.
   */
  protected void setSignatureHash(PurchasePostRequest request) {
  }

  protected void setSignatureHash(PurchaseOrderRequest request) {
  }

  /**
   * Sends the order without a carrier password. The password check below still applies.
   */
  private void purchaseAsset(String instrumentId, BillingInstrument.Type instrumentType) {
    purchaseAsset(instrumentId, instrumentType, "");
  }

  /**
   * Checks carrier setup first. If a carrier terms or address screen is started, or the password
   * screen is needed, it returns, and onActivityResult calls back in later. Otherwise it builds
   * the order with the transaction id, the instrument and, for carrier billing only, the carrier
   * parameter, then runs it through the plain or the carrier path.
   */
  private void purchaseAsset(String instrumentId, BillingInstrument.Type instrumentType,
      String carrierBillingPassword) {
    // If the user chose carrier billing, check to see if the TOS has changed
    // or if the address needs to be reviewed. If so, start the carrier TOS
    // Activity (which will prompt to edit carrier billing as well, if needed)
    if (instrumentType == BillingInstrument.Type.CARRIER_BILLING) {
      if (perhapsSetupCarrierBilling()) {
        return;
      }
      if (mLocalBillingData.getProvisioningData().isPasswordRequired()
          && TextUtils.isEmpty(carrierBillingPassword)) {
        startCarrierPasswordActivity();
        return;
      }
    }

    BillingParameter carrierBillingParameter = null;
    if (instrumentType == BillingInstrument.Type.CARRIER_BILLING) {
      carrierBillingParameter = mCarrierBillingParameter;
    }

    PurchaseOrderRequest order =
        new PurchaseOrderRequest(sCheckoutToken, mAssetId, mTransactionId, instrumentId,
            instrumentType, carrierBillingParameter);
    if (tosExplicitlyAccepted()) {
      order.setTosAccepted(true);
    }
    setPurchaseOrderProductType(order);
    setRiskHeaderInfo(order);
    setSignatureHash(order);
    if (instrumentType == BillingInstrument.Type.CARRIER_BILLING) {
      CarrierService carrierService =
          new CarrierService(ServiceLocator.getRadioHttpClient(), mCarrierBillingParameter);
      mPurchaseOrderAction.executeCarrierBillingOrderRequest(order, this, mForwarder, mForwarder,
          carrierService, mLocalBillingData, mBillingDatabase, mCarrierBillingParameter,
          carrierBillingPassword);
    } else {
      mPurchaseOrderAction.executeOrderRequest(order, this, mForwarder);
    }
    // Changing the state disables the buy button on the next displayWidgets. The instrument is
    // saved so that a retry after re-auth, or a restart during CART_PURCHASE, can resend the same
    // order.
    setState(State.CART_PURCHASE);
    // Save the selected instrument data and selection type. This is used
    // when we need to return to the buy page after a re-auth.
    mSavedInstrumentId = instrumentId;
    mSavedInstrumentType = instrumentType;
  }

  /**
   * Joins the device id, the displayed account name (or "" when it is hidden) and the client aid
   * with ':'. The order carries this string's String.hashCode as decimal text, which can be
   * negative.
   */
  private void setRiskHeaderInfo(PurchaseOrderRequest orderRequest) {
    RiskHeaderInfo riskHeaderInfo = new RiskHeaderInfo();
    TelephonyManager telephonyService =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    String imei = telephonyService.getDeviceId();
    String email = mAccountName.getVisibility() == View.VISIBLE ?
        mAccountName.getText().toString() : "";
    String aid = VendingApplication.getVendingApplication().getApiClientContext().getAid();
    String deviceKey = imei + ":" + email + ":" + aid;
    riskHeaderInfo.setHashedDeviceInfo(Integer.toString(deviceKey.hashCode()));
    orderRequest.setRiskHeaderInfo(riskHeaderInfo);
  }

  /**
   * Ignored once the activity is destroyed. Proceeds only when both the ANDROID and checkout
   * tokens exist. START_STATE and BUY then fetch the asset and purchase info.
   * RETRY_PURCHASE_AFTER_AUTH cancels the pending order and resends the saved one. CART_PURCHASE
   * and null do nothing.
   */
  @Override
  protected void onAuthTokenComplete(AuthService service, String authToken) {
    if (mDestroyed) return;
    super.onAuthTokenComplete(service, authToken, false);
    if (service == sCheckoutService) {
      sCheckoutToken = authToken;
    }
    // Only try issuing the request if we have auth tokens for all accounts.
    if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)
        && sCheckoutToken != null) {
      switch (mCurrentState) {
        case START_STATE:
          // Fall through.
        case BUY:
          requestAssetAndPurchaseInfo();
          break;
        case RETRY_PURCHASE_AFTER_AUTH:
          // We got re-entered after having re-authed, issue the original
          // purchase request.
          mPurchaseOrderAction.cancel();
          purchaseAsset(mSavedInstrumentId, mSavedInstrumentType);
          break;
      }
    }
  }

  /**
   * Only the ICON usage updates the thumbnail. Other image usages from the adapter are ignored
   * here.
   */
  public void onImageLoaded(int position, AppImageUsage usage, int imageId) {
    if ((usage == AppImageUsage.ICON) && !mDestroyed) {
      BitmapDrawable bitmap = (BitmapDrawable) mAssetAdapter.getBitmapAt(position, usage);
      mThumbnailView.setImageDrawable(bitmap);
      mThumbnailView.invalidate();
    }
  }

  private Bitmap mCarrierLogoBitmap;

  public void onImageLoaded(GetImageResponse response, AppImageUsage usage) {
    // Handles the carrier billing logo and the app icon; *usage* tells
    // them apart.
    Bitmap bitmap = response.getImage();
    if (usage == AppImageUsage.BILLING_ICON) {
      // Cached so the logo can be put in the bundle and applied again when the instrument list is
      // rebuilt.
      mCarrierLogoBitmap = bitmap;
      setCarrierLogo(bitmap);
    } else if (usage == AppImageUsage.ICON) {
      BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
      mThumbnailView.setImageDrawable(d);
    }

  }

  /**
   * A null bitmap leaves the logo view unchanged. Otherwise the logo shows only if the current
   * instrument list contains carrier billing.
   */
  private void setCarrierLogo(Bitmap bitmap) {
    if (bitmap != null) {
      ImageView carrierLogoView = (ImageView) mRootView.findViewById(R.id.carrier_logo);
      // The logo should only display if carrier billing is an option
      if (containsBillingType(mBillingInstruments, BillingInstrument.Type.CARRIER_BILLING)) {
        carrierLogoView.setImageBitmap(bitmap);
        carrierLogoView.setVisibility(View.VISIBLE);
      } else {
        carrierLogoView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Handles the purchase post result. OK fills the screen. ERROR_GAIA_AUTH invalidates the
   * checkout token. The retry and permanent errors show dialogs. The unavailable and
   * already-purchased results change nothing and show no dialog.
   */
  public void onPostResponse(PurchasePostResponse response) {
    Log.d("%s{%s}", mDestroyed ? "(destroyed) " : "", response);
    if (mDestroyed) return;
    PurchaseResult result = response.getPurchaseResult();
    switch (result) {
      case OK:
        handleSuccessfulPost(response);
        break;
      case ERROR_GAIA_AUTH:
        Log.d("Invalid checkout token: {%s}", sCheckoutToken);
        invalidateAuthToken(sCheckoutService);
        break;
      case ERROR_GENERAL_RETRY:
        displayOrderErrorDialog(
          R.string.generic_buy_error_message,
          R.string.generic_buy_error_retry,
          R.string.scheduled_download_error_general_retry);
        break;
      case ERROR_GENERAL_PERMANENT:
        displayOrderErrorDialog(
          R.string.generic_purchase_error_message,
          -1,
          R.string.scheduled_download_error_general_permanent);
        break;
      case ERROR_ITEM_UNAVAILABLE:
      case ERROR_PURCHASED_OR_PENDING:
        // No dialog for these results.
        break;
      default:
        displayOrderErrorDialog(
          R.string.generic_purchase_error_message,
          -1,
          R.string.scheduled_download_error_general_permanent);
        break;
    }
  }

  public void onOrderResponse(PurchaseOrderResponse purchaseResponse) {
      onOrderResponse(purchaseResponse, null);
  }

  /**
   * Moves to START_STATE before anything else, so every outcome leaves the buy button disabled
   * unless a later branch changes the state. OK and ERROR_CC_AUTH_DELAYED both count as success.
   * ERROR_GAIA_AUTH sets RETRY_PURCHASE_AFTER_AUTH, so the next token completion resends the saved
   * order.
   */
  public void onOrderResponse(PurchaseOrderResponse purchaseResponse, CarrierCredentialsResponse ccResponse) {
    Log.d("%sstate: %s response: %s", mDestroyed ? "(destroyed) " : "",
        mCurrentState, purchaseResponse);
    if (mDestroyed) return;
    // Reset the state to START_STATE, we got a response from the
    // order purchase endpoint
    setState(State.START_STATE);

    // The no-order-response branch reads ccResponse, which onOrderResponse(PurchaseOrderResponse)
    // passes as null.
    if (purchaseResponse == null) {
        // No order response: report the carrier credentials problem and
        // start over.
        if (!ccResponse.isValid(VendingApplication.getVendingApplication())) {
            displayAlertMessage(getString(R.string.error),
                    getString(R.string.carrier_internal_error));
        } else if (ccResponse.isPasswordInvalid()) {
            displayAlertMessage(getString(R.string.error),
                    getString(R.string.carrier_invalid_password));
        }
        // Discards the cart and reposts, then clears the selection so the user must choose an
        // instrument again.
        invalidateAndRepost();
        doPaymentSelected(-1);
        return;
    }

    PurchaseResult result = purchaseResponse.getPurchaseResult();
    switch (result) {
      case OK:
      case ERROR_CC_AUTH_DELAYED:
        onOrderSuccess(purchaseResponse);
        break;
      case ERROR_GAIA_AUTH:
        setState(State.RETRY_PURCHASE_AFTER_AUTH);
        invalidateAuthToken(sCheckoutService);
        break;
      case ERROR_GENERAL_RETRY:
        displayOrderErrorDialog(
          R.string.generic_buy_error_message,
          R.string.generic_buy_error_retry,
          R.string.scheduled_download_error_general_retry);
        break;
      case ERROR_GENERAL_PERMANENT:
      case ERROR_PURCHASED_OR_PENDING:
      case ERROR_ITEM_UNAVAILABLE:
        displayOrderErrorDialog(
          R.string.generic_purchase_error_message,
          -1,
          R.string.scheduled_download_error_general_permanent);
        break;
      default:
        displayOrderErrorDialog(
          R.string.generic_purchase_error_message,
          -1,
          R.string.scheduled_download_error_general_permanent);
        break;
    }
  }

  /**
   * Setting the state to null stops displayWidgets from changing the buy controls again. The
   * carrier billing shown flag is stored, and the asset's cached entry is invalidated. If the
   * response has no purchased asset, the refund timeout is the current time in milliseconds. A
   * pending download is recorded for the loaded asset, with its package referrer, and the activity
   * finishes with RESULT_OK.
   */
  protected void onOrderSuccess(PurchaseOrderResponse purchaseResponse) {
    setState(null);
    setResult(RESULT_OK);
    setCarrierBillingShown();
    // Drop the cached asset data so it gets downloaded again.
    mPurchasePostAction.getAssetService().invalidateById(mAssetId);
    Asset purchasedAsset = purchaseResponse.getPurchasedAsset();
    Long refundTimeout = null;
    if (purchasedAsset == null) {
      refundTimeout = (new Date()).getTime();
    } else {
      refundTimeout = purchasedAsset.getRefundTimeoutLong();
    }
    if (mAsset != null) {
      VendingApplication vendingApplication = VendingApplication.getVendingApplication();
      String referrer =
        vendingApplication.getPackageReferrer(mAsset.getApplicationPackageName());
      mAsset.insertDownloadPendingIntoLocalDb(refundTimeout, referrer, null);
    }
    finish();
  }

  // A resource id of -1 leaves that part of the dialog out.
  private void displayOrderErrorDialog(
    int title, int body, int footer) {
    String bodyString = null;
    String footerString = null;
    if (body != -1) {
      bodyString = getString(body);
    }
    if (footer != -1) {
      footerString = getString(footer);
    }
    AlertUtil.displayTitleMessageDialog(this, mOrderErrorAccessor,
      getString(R.string.error),
      getString(title),
      bodyString,
      footerString);
  }

  /**
   * Shows the payment choice table and enables the select button again, which was disabled when
   * the post was queued. Inline terms text takes precedence over a terms URL. The header and name
   * are copied either way.
   */
  private void handleSuccessfulPost(PurchasePostResponse response) {
    View tableLayoutChoiceRow = mRootView.findViewById(R.id.table_layout_payment_choice);
    tableLayoutChoiceRow.setVisibility(View.VISIBLE);
    tableLayoutChoiceRow.requestFocus();
    mRootView.findViewById(R.id.no_payment_rows).setVisibility(View.GONE);
    mSelectPaymentButton.setEnabled(true);
    resetTosFields();
    if (response.hasTermsOfServiceText()) {
      mTosText = response.getTermsOfServiceText();
    } else if (response.hasTermsOfServiceUrl()) {
      mTosUrl = response.getTermsOfServiceUrl();
      mTosCheckboxText = response.getTermsOfServiceCheckboxText();
    }
    mTosDialogLeadingSection = response.getTermsOfServiceHeaderText();
    mTosDialogTitle = response.getTermsOfServiceName();
    setPurchaseInfo(response.getPurchaseInfo());
  }

  /**
   * The cart and transaction id are set before the policy and the list are built, because the
   * policy footer and the carrier billing checks read mCart. The server's selected instrument is
   * used only if at least one instrument is valid; otherwise the earlier selection stays. Only
   * START_STATE and BUY move to BUY, and the other states are kept.
   */
  private void setPurchaseInfo(PurchaseInfo purchaseInfo) {
    mPurchaseInfo = purchaseInfo;
    mCart = purchaseInfo.getShoppingCart();
    mTransactionId = purchaseInfo.getTransactionId();
    setPolicyUrl(purchaseInfo, mRootView);

    List<PurchaseInfo.BillingInstrument> billingInstruments =
        purchaseInfo.getBillingInstruments();
    if (billingInstruments.size() > 0 &&
        hasValidInstrument(billingInstruments)) {
        mSelectedInstrument = purchaseInfo.getSelectedBillingInstrument();
    }
    setupBillingInstrumentListWidget(purchaseInfo);
    if (mCurrentState == State.BUY || mCurrentState == State.START_STATE) {
      setState(State.BUY);
    }
    displayWidgets();
  }

  /**
   * The adapter holds only the requested asset, at position 0.
   */
  public void onAssetLoaded() {
    mAsset = mAssetAdapter.getAsset(0);
    displayTitleBar(mAsset);
  }

  /**
   * Title bar from the product response, with -1 as the rating and no price.
   */
  public void onPurchaseProductResponse(PurchaseProductResponse response) {
    String title = response.getTitle();
    String vendorName = response.getMerchantField();

    displayTitleBar(title, vendorName, -1.0f, null);
  }

  /**
   * Putting the restored asset into the adapter lets getAsset(0) and getBitmapAt(0) find it.
   * Called from onCreate, so the title and prices appear before any network response.
   */
  private void displayFromStoredAsset(Asset asset) {
    List<Asset> newAssets = new ArrayList<Asset>();
    newAssets.add(asset);
    mAssetAdapter.addAssets(newAssets, null);
    displayTitleBar(mAsset);
    displayPriceAndTaxes();
  }

  /**
   * Cancels a running post before another activity is opened. Results that need fresh data repost
   * through onActivityResult. The intent carries the asset and transaction ids, plus the package
   * and version code for in-app purchases.
   */
  private Intent createStartActivityIntent(Class<?> cls) {
    if (mPurchasePostAction.isActive()) {
      mPurchasePostAction.cancel();
    }
    Intent intent = new Intent(this, cls);
    intent.putExtra("assetid", mAssetId);
    intent.putExtra("transaction_id", mTransactionId);
    
    if (mIsInAppPurchase) {
      intent.putExtra("asset_package", mPackageName );
      intent.putExtra("asset_version_code", mVersionCode);
    }
    return intent;
  }

  /**
   * Request code 512 is the credit card case in onActivityResult.
   */
  protected void startAddCreditCardActivity() {
    Intent intent = createStartActivityIntent(AddCreditCardActivity.class);
    startActivityForResult(intent, 512);
  }

  /**
   * Request code 514 shares the credit card result handling in onActivityResult.
   */
  protected void startGermanDirectDebitActivity() {
    Intent intent = createStartActivityIntent(GermanDirectDebitActivity.class);
    startActivityForResult(intent, 514);
  }

  /**
   * Request code 510. A result of RESULT_OK with data resends the order with the entered password.
   */
  protected void startCarrierPasswordActivity() {
      Intent intent = createStartActivityIntent(CarrierPasswordActivity.class);
      startActivityForResult(intent, 510);
  }

  /**
   * Terms only, plus the billing phone number. Request code 500 may lead on to the snippet screen
   * for API version 2.
   */
  protected void startCarrierTosActivity(int apiVersion) {
    Intent intent = createStartActivityIntent(CarrierTosAndAddressActivity.class);
    intent.putExtra("carrier_billing_api_version", apiVersion);
    intent.putExtra("billing_phone_number",
      getCarrierBillingPhoneNumber(mLocalBillingData.getProvisioningData()));
    intent.putExtra("show_tos", true);
    startActivityForResult(intent, 500);
  }

  /**
   * Terms and the full address. Request code 502 is handled together with the other carrier setup
   * results.
   */
  protected void startCarrierTosAndAddressActivity(int apiVersion) {
    Intent intent = createStartActivityIntent(CarrierTosAndAddressActivity.class);
    intent.putExtra("carrier_billing_api_version", apiVersion);
    intent.putExtra("show_address", true);
    intent.putExtra("show_tos", true);
    addAddressToIntent(intent);
    startActivityForResult(intent, 502);
  }

  /**
   * Terms and the address snippet, for carrier API version 2.
   */
  protected void startCarrierTosAndAddressSnippetActivity(int apiVersion) {
    Intent intent = createStartActivityIntent(CarrierTosAndAddressActivity.class);
    intent.putExtra("carrier_billing_api_version", apiVersion);
    intent.putExtra("show_address", true);
    intent.putExtra("show_tos", true);
    addAddressSnippetToIntent(intent);
    startActivityForResult(intent, 506);
  }

  /**
   * Address editing with saving enabled. Used when only the address needs review, or for version 2
   * when there is no snippet.
   */
  protected void startCarrierBillingEditActivity() {
    Intent intent = createStartActivityIntent(CarrierBillingAddressEditActivity.class);
    intent.putExtra("save_address", true);
    addAddressToIntent(intent);
    startActivityForResult(intent, 504);
  }

  /**
   * Address snippet only. Request code 508 is reached from perhapsSetupCarrierBilling or after
   * terms are accepted with version 2.
   */
  protected void startCarrierAddressSnippetActivity(int apiVersion, String addressSnippet, String countryCode) {
    Intent intent = createStartActivityIntent(CarrierTosAndAddressActivity.class);
    intent.putExtra("carrier_billing_api_version", apiVersion);
    intent.putExtra("show_address", true);
    intent.putExtra("billing_address_snippet", addressSnippet);
    intent.putExtra("billing_address_country", countryCode);
    intent.putExtra("billing_phone_number",
      getCarrierBillingPhoneNumber(mLocalBillingData.getProvisioningData()));
    startActivityForResult(intent, 508);
  }

  /**
   * Adds nothing when there is no provisioning data.
   */
  private void addAddressSnippetToIntent(Intent intent) {
    CarrierProvisioningResponse cpr = mLocalBillingData.getProvisioningData();
    if (cpr != null) {
      intent.putExtra("billing_address_snippet", cpr.getAddressSnippet());
      intent.putExtra("billing_address_country", cpr.getCountry());
      intent.putExtra("billing_phone_number", getCarrierBillingPhoneNumber(cpr));
    }
  }

  /**
   * Copies the subscriber's name, phone and address into extras, but only when both the
   * provisioning data and the subscriber address exist.
   */
  private void addAddressToIntent(Intent intent) {
    CarrierProvisioningResponse cpr = mLocalBillingData.getProvisioningData();
    if (cpr != null) {
      Address subscriberAddress = cpr.getSubscriberAddress();
      if (subscriberAddress != null) {
        String phoneNumber = getCarrierBillingPhoneNumber(cpr);
        String subscriberName = cpr.getSubscriberName();
        String addressLine1 = subscriberAddress.getAddress1();
        String addressLine2 = subscriberAddress.getAddress2();
        String city = subscriberAddress.getCity();
        String state = subscriberAddress.getState();
        String zipCode = subscriberAddress.getPostalCode();
        String countryCode = subscriberAddress.getCountryCode();
        intent.putExtra("billing_name", subscriberName);
        intent.putExtra("billing_phone_number", phoneNumber);
        intent.putExtra("billing_address_line1", addressLine1);
        intent.putExtra("billing_address_line2", addressLine2);
        intent.putExtra("billing_address_city", city);
        intent.putExtra("billing_address_state", state);
        intent.putExtra("billing_address_zip_code", zipCode);
        intent.putExtra("billing_address_country", countryCode);
      }
    }
  }

  /**
   * The state is stored as its ordinal. The saved instrument is stored only in CART_PURCHASE,
   * which matches what onCreate restores. The purchase info goes to the forwarder, not the bundle,
   * and onCreate reads it back from there.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("state", mCurrentState.ordinal());
    outState.putString("tax_exclusive", mTaxExclusive);
    outState.putString("tax_inclusive", mTaxInclusive);
    outState.putString("assetid", mAssetId);
    if (mCurrentState == State.CART_PURCHASE) {
      outState.putString("instrument_id", mSavedInstrumentId);
      outState.putInt("instrument_type", mSavedInstrumentType.ordinal());
    }
    mForwarder.setPurchaseInfo(mPurchaseInfo);
    outState.putParcelable("carrier_logo_bitmap", mCarrierLogoBitmap);
    outState.putString("tos_text", mTosText);
    outState.putString("tos_checkbox_text", mTosCheckboxText);
    outState.putString("tos_url", mTosUrl);
    outState.putString("tos_dialog_leading_section", mTosDialogLeadingSection);
    outState.putString("tos_dialog_title", mTosDialogTitle);
    outState.putBoolean("tos_accepted", mTosAccepted);
  }

  private PurchaseInfo.BillingInstrument.Type mSavedInstrumentType;
  private String mSavedInstrumentId;

  /**
   * Restores the state and the terms, tax and logo fields from the bundle, or starts in
   * START_STATE. Then it gets the shared forwarder and its cached actions, purchase info and
   * asset. With cached data it redraws at once, and it registers the listeners last.
   */
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (bundle != null) {
      int ordinal = bundle.getInt("state", State.START_STATE.ordinal());
      State checkoutState = State.values()[ordinal];
      setState(checkoutState);
      mTaxExclusive = bundle.getString("tax_exclusive");
      mTaxInclusive = bundle.getString("tax_inclusive");
      mTosText = bundle.getString("tos_text");
      mTosCheckboxText = bundle.getString("tos_checkbox_text");
      mTosDialogLeadingSection = bundle.getString("tos_dialog_leading_section");
      mTosDialogTitle = bundle.getString("tos_dialog_title");
      mTosUrl = bundle.getString("tos_url");
      mTosAccepted = bundle.getBoolean("tos_accepted");
      mCarrierLogoBitmap = (Bitmap) bundle.getParcelable("carrier_logo_bitmap");
      if (checkoutState == State.CART_PURCHASE) {
        ordinal =
          bundle.getInt("instrument_type", BillingInstrument.Type.UNKNOWN.ordinal());
        mSavedInstrumentType = BillingInstrument.Type.values()[ordinal];
        mSavedInstrumentId = bundle.getString("instrument_id");
      }
    } else {
      setState(State.START_STATE);
    }

    // If we don't have an asset id, then we can't display anything so bail
    if (mAssetId == null) {
      setResult(RESULT_CANCELED);
      finish();
    }

    mForwarder = PurchaseResponseForwarder.getInstanceForClass(this, mHandler, mRequestManager);
    mPurchasePostAction = mForwarder.getPurchasePostAction();
    mPurchaseOrderAction = mForwarder.getPurchaseOrderAction();
    mPurchaseInfo = mForwarder.getPurchaseInfo();
    mAssetAdapter = mForwarder.getAssetAdapter();
    mAsset = mAssetAdapter.getAsset(0);
    mBillingDatabase = ServiceLocator.getBillingDatabase();
    mLocalBillingData = mBillingDatabase.getLocalBillingData();

    BillingParametersService mBillingParametersService = new BillingParametersService();
    mCarrierBillingParameter = mBillingParametersService.getBillingParameter(this);

    mSelectPaymentDialog = new SelectPaymentDialog(this);

    mOrderErrorAccessor = AlertUtil.registerMutableDialogAccessor(this,
      new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
          displayWidgets();
      }
      },
      new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
          setResult(RESULT_CANCELED);
          finish();
      }
      }, null);

    initClass(bundle);
    // Read before the stored purchase info is applied, because building the instrument list checks
    // radio availability.
    mRadioNetworkAvailable = isRadioNetworkAvailable();
    if (mAsset != null) {
      displayFromStoredAsset(mAsset);
    }
    // Purchase info kept by the forwarder is shown at once, without waiting for a new post.
    if (mPurchaseInfo != null) {
      View tableLayoutChoiceRow =
        mRootView.findViewById(R.id.table_layout_payment_choice);
      tableLayoutChoiceRow.setVisibility(View.VISIBLE);
      tableLayoutChoiceRow.requestFocus();
      mRootView.findViewById(R.id.no_payment_rows).setVisibility(View.GONE);
      setPurchaseInfo(mPurchaseInfo);
    }
    mForwarder.registerPostListener(this);
    mForwarder.registerOrderListener(this);
    mForwarder.registerOrderCarrierBillingListener(this);
    mForwarder.registerImagesLoadedListener(this);
  }

  /**
   * Each start begins the token chain, and onAuthTokenComplete then queues whatever requests are
   * missing.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Obtain auth tokens, fire the purchase post request.
    startSetupActionChain(false);
  }

  /**
   * Clearing the purchase info makes the post after the next onStart fetch a fresh cart, for
   * example after returning from an add-card screen.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    mPurchaseInfo = null;
  }

  /**
   * True only if the device reports a mobile network and it is available. A missing mobile network
   * gives false.
   */
  protected boolean isRadioNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    return mobileInfo != null && mobileInfo.isAvailable();
  }

  /**
   * Traced: with no checkout token, only the checkout token is fetched, plus the ANDROID token if
   * it is missing. With a cached checkout token, the ANDROID token is always requested, so at
   * least one completion reaches onAuthTokenComplete.
   */
  @Override
  protected void startSetupActionChain(boolean isResuming) {
    // Fetch the checkout service token if it is missing. The Android token is
    // fetched when it is missing or when the checkout token needed no fetch.
    boolean setupAndroid = false;
    if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
      setupAndroid = true;
      initiateGetAuthToken(sCheckoutService);
    }
    if (!haveAuthToken(AuthService.ANDROID) || !setupAndroid) {
      initiateGetAuthToken(AuthService.ANDROID);
    }
  }

  protected void setState(State checkoutState) {
    mCurrentState = checkoutState;
  }

  public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState state) {}

  /**
   * The buy button only acts in BUY state, where displayWidgets has already required a valid
   * selected instrument. With URL terms the checkbox must be ticked first. Clicks on other views
   * go to the superclass.
   */
  public void onClick(View v) {
    if (v == mBuyButton) {
      if (mCurrentState == State.BUY) {
        if (tosUrlAccepted()) {
          purchaseAsset(mSelectedInstrument.getId(), mSelectedInstrument.getType());
        } else {
          displayTosErrorMessage();
        }
      }
    } else if (v == mSelectPaymentButton) {
      mSelectPaymentDialog.show();
    } else {
      super.onClick(v);
    }
  }

  /**
   * Reloads the local billing data, which the carrier setup activities may have changed while this
   * one was paused.
   */
  @Override
  public void onResume() {
    super.onResume();
    mLocalBillingData = mBillingDatabase.getLocalBillingData();
  }

  /**
   * Listeners are always unregistered. The forwarder instance is removed only when the activity is
   * finishing, so a recreated activity reuses it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    mForwarder.unregister();
    if (isFinishing()) {
      PurchaseResponseForwarder.removeInstanceForClass(this);
    }
    if (mSelectPaymentDialog.isShowing()) {
      mSelectPaymentDialog.dismiss();
    }
  }

  /**
   * Starts at most one carrier setup screen, and returns true if it started one so the caller
   * stops. The API version is read before the reload. For version 1 or lower, terms needing review
   * with a URL open terms plus address (when the address needs review and billing info exists) or
   * terms only; an address-only review opens the editor. Version 2 uses the snippet screens the
   * same way. Any other version starts nothing.
   */
  protected boolean perhapsSetupCarrierBilling() {
    int apiVersion = mLocalBillingData.getProvisioningData().getApiVersion();
    // Reload in case the TOS/address fields have been updated meanwhile.
    mLocalBillingData = mBillingDatabase.getLocalBillingData();
    if (apiVersion <= 1) {
      if (mLocalBillingData.isTosNeedsReview() &&
          (mLocalBillingData.getTosUrl() != null)) {
        if (mLocalBillingData.isAddressNeedsReview() &&
            !isBillingInformationEmpty(mLocalBillingData)) {
          startCarrierTosAndAddressActivity(apiVersion);
        } else {
          startCarrierTosActivity(apiVersion);
        }
        return true;
      } else if (mLocalBillingData.isAddressNeedsReview()) {
        startCarrierBillingEditActivity();
        return true;
      }
    } else if (apiVersion == 2) {
      if (mLocalBillingData.isTosNeedsReview() &&
          (mLocalBillingData.getTosUrl() != null)) {
        if (mLocalBillingData.isAddressNeedsReview() &&
            !mLocalBillingData.isSnippetEmpty()) {
          startCarrierTosAndAddressSnippetActivity(apiVersion);
        } else {
          startCarrierTosActivity(apiVersion);
        }
        return true;
      } else if (mLocalBillingData.isAddressNeedsReview()) {
        if (mLocalBillingData.isSnippetEmpty()) {
          startCarrierBillingEditActivity();
        } else {
          startCarrierAddressSnippetActivity(apiVersion,
            mLocalBillingData.getProvisioningData().getAddressSnippet(),
            mLocalBillingData.getProvisioningData().getCountry());
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Once nothing is left to review, the selection is dropped and a post is sent. That post carries
   * the carrier key when it is saved on the server. Each RESULT_OK from a carrier screen comes
   * back here, so the screens are chained until no review remains.
   */
  private void setupAndRefreshCarrierBillingInstrument() {
    if (!perhapsSetupCarrierBilling()) {
      mSelectedInstrument = null;
      invalidateAndRepost();
    }
  }

  private String getCarrierBillingPhoneNumber(final CarrierProvisioningResponse cpr) {
    String phoneNumber = cpr.getSubscriberIdentifier();
    if (TextUtils.isEmpty(phoneNumber)) {
      TelephonyManager telephonyManager =
        (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
      phoneNumber = telephonyManager.getLine1Number();
    }
    return phoneNumber;
  }

  /**
   * True only when the name, first address line, city, state, postal code and phone are all empty.
   * The second address line and the country are not checked.
   */
  private boolean isBillingInformationEmpty(LocalBillingData localBillingData) {
    boolean isBillingInformationEmpty = true;
    CarrierProvisioningResponse cpr = localBillingData.getProvisioningData();
    Address subscriberAddress = cpr.getSubscriberAddress();
    String subscriberName = cpr.getSubscriberName();
    String addressLineOne = subscriberAddress.getAddress1();
    String city = subscriberAddress.getCity();
    String state = subscriberAddress.getState();
    String zipCode = subscriberAddress.getPostalCode();
    String phoneNumber = getCarrierBillingPhoneNumber(cpr);
    isBillingInformationEmpty =
        TextUtils.isEmpty(subscriberName) && TextUtils.isEmpty(addressLineOne)
            && TextUtils.isEmpty(city) && TextUtils.isEmpty(state)
            && TextUtils.isEmpty(zipCode) && TextUtils.isEmpty(phoneNumber);
    return isBillingInformationEmpty;
  }

  /**
   * Handles the request codes used by the start methods above. Results other than RESULT_OK or
   * RESULT_CANCELED do nothing for these codes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Add instrument activities.
      case 512:
        // Fall through.
      case 514:
        if (resultCode == RESULT_OK) {
          mSelectedInstrument = null;
          invalidateAndRepost();
        } else if (resultCode == RESULT_CANCELED) {
          // Clear the payment selection.
          doPaymentSelected(-1);
        }
        break;
      case 500:
        if (resultCode == RESULT_OK) {
            // Determine which version of the CarrierTosAndAddressActivity to send the user to.
            if (data != null) {
                // A terms-only screen that reports API version 2 is followed by the address
                // snippet screen instead of a refresh.
                int apiVersion = data.getExtras().getInt("carrier_billing_api_version");
                String addressSnippet = data.getExtras().getString("billing_address_snippet");
                String countryCode = data.getExtras().getString("billing_address_country");
                if (apiVersion == 2) {
                    startCarrierAddressSnippetActivity(apiVersion, addressSnippet, countryCode);
                    break;
                }
            }
            setupAndRefreshCarrierBillingInstrument();
        } else if (resultCode == RESULT_CANCELED) {
            // Clear the payment selection.
            doPaymentSelected(-1);
        }
        break;
      case 502:
        // Fall through.
      case 504:
        // Fall through.
      case 506:
        // Fall through.
      case 508:
        if (resultCode == RESULT_OK) {
            setupAndRefreshCarrierBillingInstrument();
        } else if (resultCode == RESULT_CANCELED) {
            doPaymentSelected(-1);
        }
        break;
      case 510:
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String carrierBillingPassword = data.getExtras().getString("carrier_billing_password_key");
                // Resends the order with the entered password. A non-empty password skips the
                // password screen, but the carrier setup check runs again first.
                purchaseAsset(mSelectedInstrument.getId(), mSelectedInstrument.getType(), carrierBillingPassword);
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Clear the payment selection.
            doPaymentSelected(-1);
        }
        break;
      default:
          super.onActivityResult(requestCode, resultCode, data);
          break;
    }
  }

  /**
   * -1 clears the selection and the cart and redraws the widgets. Choosing the instrument that is
   * already selected does nothing. A placeholder without an id starts its setup flow and leaves
   * mSelectedInstrument unchanged. An invalid instrument shows the invalid-card alert. A valid
   * instrument becomes the selection and triggers a repost.
   */
  private void doPaymentSelected(int which) {
    if (which == -1) {
      mSelectPaymentButton.setText(R.string.buy_step1);
      mSelectPaymentButton.setCompoundDrawables(null, null, null, null);
      mSelectedInstrument = null;
      mCart = null;
      displayWidgets();
    } else if (mBillingInstruments != null) {
      final PurchaseInfo.BillingInstrument bi =
        mBillingInstruments.get(which);
      if (!bi.equals(mSelectedInstrument)) {
        String line = mSelectPaymentAdapter.getItem(which);
        mSelectPaymentButton.setText(line);
        syncSelectButtonAppearance(bi);
        BillingInstrument.Type which_choice = bi.getType();
        if (!bi.hasId()) {
          // A mock billing option has been selected
          if (which_choice == BillingInstrument.Type.CARRIER_BILLING) {
            setupAndRefreshCarrierBillingInstrument();
          } else if (which_choice == BillingInstrument.Type.CREDIT_CARD) {
            startAddCreditCardActivity();
          } else if (which_choice == BillingInstrument.Type.EFT) {
            startGermanDirectDebitActivity();
          }
        } else if (bi.isInvalid()) {
          // Show an alert reminding the user to select another instrument
          doInvalidCard();
        } else {
          setCarrierBillingShown();
          mSelectedInstrument = bi;
          invalidateAndRepost();
        }
      }
    }
  }

  /**
   * Clears the button's drawables and centers its text, but only when an instrument is given.
   */
  private void syncSelectButtonAppearance(BillingInstrument bi) {
    if (bi != null) {
      mSelectPaymentButton.setCompoundDrawables(null, null, null, null);
      mSelectPaymentButton.setGravity(Gravity.CENTER);
    }
  }

  /**
   * Acts only while selection is being forced. It clears the static flag and stores that carrier
   * billing has been shown, so later lists do not force a choice again.
   */
  private void setCarrierBillingShown() {
    if (sCBForcingSelection) {
      sCBForcingSelection = false;
      mBillingDatabase.setCarrierBillingShown(true);
      mLocalBillingData = mBillingDatabase.getLocalBillingData();
    }
  }

  /**
   * Clearing the cart and purchase info makes requestAssetAndPurchaseInfo queue a new post. The
   * selection is kept, so the post carries it. The choice table is hidden until the response
   * arrives.
   */
  private void invalidateAndRepost() {
    mCart = null;
    mPurchaseInfo = null;
    mRootView.findViewById(R.id.table_layout_payment_choice).setVisibility(View.GONE);
    mRootView.findViewById(R.id.no_payment_rows).setVisibility(View.VISIBLE);
    requestAssetAndPurchaseInfo();
  }

  /**
   * String adapter for the selection dialog. Each row is enabled or disabled from the instrument
   * at the same index, so the list given to it must match its items one to one.
   */
  private static class SelectPaymentAdapter extends ArrayAdapter<String> {
    private boolean mAllItemsValid;
    private List<BillingInstrument> mBillingInstruments;

    public SelectPaymentAdapter(Context context, int textViewResourceId) {
      super(context, textViewResourceId);
    }

    public void setBillingInstruments(
      List<BillingInstrument> billingInstruments) {
      mBillingInstruments = billingInstruments;
      // areAllItemsEnabled reports false as soon as any instrument is invalid. For example, [card
      // A, invalid card B] gives false.
      mAllItemsValid = true;
      for (int i = 0, len = billingInstruments.size(); i < len; i++) {
        final BillingInstrument bi = billingInstruments.get(i);
        if (bi.isInvalid()) {
          mAllItemsValid = false;
          break;
        }
      }
    }

    @Override
    public boolean areAllItemsEnabled() {
      return mAllItemsValid;
    }

    @Override
    public boolean isEnabled(int position) {
      final BillingInstrument bi = mBillingInstruments.get(position);
      return !bi.isInvalid();
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      return 1;
    }

    /**
     * The default row view is disabled to match the enabled state of the instrument at that
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final BillingInstrument bi = mBillingInstruments.get(position);
      View itemView = super.getView(position, convertView, parent);
      itemView.setEnabled(!bi.isInvalid());
      return itemView;
    }
  }

  private SelectPaymentDialog mSelectPaymentDialog;

  /**
   * Single-choice dialog wrapper. mCheckedItem is the pending choice and mSavedCheckedItem is the
   * value restored on cancel. show is a no-op until setRequiredParams has built the dialog.
   */
  private class SelectPaymentDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    private Context mContext;
    private AlertDialog mDialog;
    private ListAdapter mAdapter;
    private int mCheckedItem;
    private int mSavedCheckedItem;

    public SelectPaymentDialog(Context context) {
      mContext = context;
    }

    /**
     * Rebuilds the dialog each time the instrument list changes, so stale rows are never shown. -1
     * means nothing is pre-checked.
     */
    public void setRequiredParams(ListAdapter adapter, int initialSelection) {
      mAdapter = adapter;
      mCheckedItem = initialSelection;
      mSavedCheckedItem = mCheckedItem;
      mDialog =
        new AlertDialog.Builder(mContext).setTitle(R.string.payment_step_title)
                .setSingleChoiceItems(mAdapter, mCheckedItem, this)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
      mDialog.setOnShowListener(this);
    }

    /**
     * Brings the list's check marks in line with mCheckedItem before showing, and remembers that
     * value so cancel can restore it.
     */
    public void show() {
      if (mDialog != null) {
        ListView listView = mDialog.getListView();
        if (mCheckedItem == -1) {
          listView.clearChoices();
        } else {
          listView.setItemChecked(mCheckedItem, true);
        }
        mSavedCheckedItem = mCheckedItem;
        mDialog.show();
      }
    }

    public void dismiss() {
      if (mDialog != null) {
        mDialog.dismiss();
      }
    }

    public boolean isShowing() {
      return (mDialog != null) && mDialog.isShowing();
    }

    /**
     * Non-negative values are row indexes. Picking a row enables OK, OK applies the pending
     * choice, and cancel goes back to the choice remembered in show.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which >= 0) {
        // ListView item clicked.
        mCheckedItem = which;
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
      } else if (which == AlertDialog.BUTTON_POSITIVE) {
        // OK clicked.
        doPaymentSelected(mCheckedItem);
      } else if (which == AlertDialog.BUTTON_NEGATIVE) {
        // reset to previous state and cancel clicked.
        mCheckedItem = mSavedCheckedItem;
      }
    }

    @Override
    public void onShow(DialogInterface dialog) {
      mDialog.getListView();
      // When nothing is checked, OK starts disabled until a row is picked.
      if (mCheckedItem == -1) {
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      }
    }
  }
}
