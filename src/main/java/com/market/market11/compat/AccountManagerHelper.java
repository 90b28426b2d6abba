/*
 * Wraps the platform AccountManager to get and invalidate auth tokens for accounts of type
 * com.google. initiateGetAuthToken looks accounts up on a new thread. It then passes the token
 * request to AccountManager with the caller's callbacks and uiHandler, so results arrive through
 * that handler. Lookup failures are posted back to the activity's onResult as RESULT_CANCELED.
 * getAuthTokenBlocking does a synchronous lookup with one fixed feature, uses the first match and
 * returns null on any failure.
 */
package com.market.market11.compat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.market.market11.BaseActivity;
import com.market.market11.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper around AccountManager for obtaining and invalidating Google account auth tokens.
 */
public class AccountManagerHelper {
	
	/**
	 * Looks up a matching Google account on a background thread and requests an auth token,
	 * offering to add an account when none matches.
	 */
	public static void initiateGetAuthToken(final BaseActivity base, final int requestCode,
			final BaseActivity.AuthService service, final Handler uiHandler,
			final AccountManagerCallback<Bundle> addAccountCallback,
			final AccountManagerCallback<Bundle> selectAccountCallback) {
		// A separate thread is needed because getResult() on the lookup future blocks until the
		// account query finishes, and that must not happen on the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					final AccountManager accountMgr = AccountManager.get(base);
					String[][] featureSet = service.getRequiredFeatureSets();
					final Account preferredAccount = service.getPreferredAccount();
					if (preferredAccount == null) {
						String[] selectedFeatures = null;
						Account[] accounts = null;
						// Feature sets are tried in order, and the first set that matches any
						// account wins. selectedFeatures keeps that set so the multi-account
						// branch below filters by the same features. For example, with sets {A}
						// and {B}, if {A} matches nothing and {B} matches two accounts, the user
						// chooses between those two, filtered by {B}.
						for (String[] features : featureSet) {
							selectedFeatures = features;
							accounts = accountMgr.getAccountsByTypeAndFeatures("com.google",
									features, null, null).getResult();
							if (accounts.length > 0) {
								break;
							}
						}
						if (accounts.length == 0) {
							final Runnable addAccountRunnable = new Runnable() {
								public void run() {
									// Adding an account always requests the first feature set,
									// whichever set was tried last.
									accountMgr.addAccount("com.google", service.getServiceName(),
											service.getRequiredFeatureSets()[0], null, base,
											addAccountCallback, uiHandler);
								}
							};
							// For checkout, a dialog is shown first and its accessor runs
							// addAccountRunnable. The dialog must be posted to uiHandler because
							// this code runs on the background thread.
							if (service.isCheckout()) {
								uiHandler.post(new Runnable() {
									public void run() {
										base.displayNonPersistedDialog(
												base.createNoAccountsDialogAccessor(addAccountRunnable));
									}
								});
							} else {
								addAccountRunnable.run();
							}
						} else if (accounts.length == 1) {
							// Auto-select the single account
							accountMgr.getAuthToken(accounts[0], service.getServiceName(),
									null, base, selectAccountCallback, uiHandler);
						} else {
							// Let the user pick one of the matching accounts
							accountMgr.getAuthTokenByFeatures("com.google", service.getServiceName(),
									selectedFeatures, base, null, null, selectAccountCallback,
									uiHandler);
						}
					} else {
						// With a preferred account, lookup is skipped, so the feature sets are
						// never checked against that account.
						accountMgr.getAuthToken(preferredAccount, service.getServiceName(),
								null, base, selectAccountCallback, uiHandler);
					}
				} catch (OperationCanceledException e) {
					// Cancellation, IO and authenticator failures all report RESULT_CANCELED with
					// no data for requestCode.
					uiHandler.post(new Runnable() {
						public void run() {
							base.onResult(requestCode, Activity.RESULT_CANCELED, null);
						}
					});
				} catch (IOException e) {
					uiHandler.post(new Runnable() {
						public void run() {
							base.onResult(requestCode, Activity.RESULT_CANCELED, null);
						}
					});
				} catch (AuthenticatorException e) {
					uiHandler.post(new Runnable() {
						public void run() {
							base.onResult(requestCode, Activity.RESULT_CANCELED, null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Blocks on both the account lookup and the token fetch, so it must run off the main thread.
	 * It uses the first account with the single listed feature. notifyAuthFailure is false, so no
	 * notification is raised when the user must approve, and a null token comes back instead. It
	 * returns null when no account matches or when any exception is caught.
	 */
	public static String getAuthTokenBlocking(Context context,
			BaseActivity.AuthService authService, final String cachedAuthToken) {
		AccountManager accountManager = AccountManager.get(context);
		try {
			String[] features = {"legacy_hosted_or_google"};
			Account[] accounts = accountManager.getAccountsByTypeAndFeatures("com.google", features,
					null, null).getResult();
			if (accounts.length == 0) {
				Log.e("no matching accounts for " + authService);
				return null;
			}
			String authToken = accountManager.blockingGetAuthToken(accounts[0],
					authService.getServiceName(), false);
			if (authToken == null) {
				Log.e("authentication failed");
			}
			return authToken;
		} catch (IOException e) {
			Log.e("Could not get auth token: " + e);
		} catch (AuthenticatorException e) {
			Log.e("Could not get auth token: " + e);
		} catch (OperationCanceledException e) {
			Log.e("Could not get auth token: " + e);
		}
		return null;
	}
	
	public static void invalidateAuthToken(Context context, String type,
			BaseActivity.AuthService service, String token) {
		AccountManager.get(context).invalidateAuthToken(type, token);
	}
	
	/**
	 * Does the same thing as invalidateAuthToken, because it simply delegates to that method
	 * unchanged.
	 */
	public static void invalidateAuthTokenBlocking(Context context, String type,
			BaseActivity.AuthService service, String token) {
		invalidateAuthToken(context, type, service, token);
	}
	
	/**
	 * Returns a single placeholder Google account.
	 */
	public static List<Account> getAccounts(AccountManager accountManager) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		accounts.add(new Account("fake@example.com", "com.google"));
		return accounts;
	}
	
}
