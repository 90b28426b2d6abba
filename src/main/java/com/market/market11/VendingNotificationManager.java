package com.market.market11;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.market.market11.model.Asset;
import com.market.market11.util.Log;

import java.util.List;

/**
 * Sends Market-related notifications to the user.
 */
public class VendingNotificationManager {
  
  /**
   * Displays a server-sent error message either as a dialog if the applicable AssetInfoActivity is 
   * running, or sends it as a Notification otherwise.
   */
  public void showServerNotification(final String assetId, String status, String title,
      String message, final String dialogTitle, final String dialogMessage,
      String interactionType) {
    // A null asset ID means the message belongs to the home screen rather than to a specific
    // asset.
    final boolean isHomeScreen = assetId == null;
    final VendingApplication app = ServiceLocator.getVendingApplication();
    
    final AssetInfoActivity assetInfoActivity = app.getAssetInfoActivity(assetId);
    // When the asset's info screen is open, the message appears as a dialog there and any existing
    // notification is removed. Otherwise it becomes a notification.
    if (!isHomeScreen && (assetInfoActivity != null)) {
      hideNotification(app, assetId);

      // The dialog is posted through the activity rather than shown directly, because this method
      // may run off the UI thread.
      assetInfoActivity.postRunnable(new Runnable() {
        public void run() {
          assetInfoActivity.displayAlertMessage(dialogTitle, dialogMessage);
        }
      });
    } else {
      Intent intent = createMessageClickIntent(app, assetId, dialogTitle, dialogMessage, 
          isHomeScreen, interactionType);
      showNotification(app, intent, assetId, status, title, message, 
          android.R.drawable.stat_sys_warning);
    }
  }
  
  protected int getNotificationIdForAsset(String assetId) {
    // A null key maps to ID 0, so all keyless notifications share and replace one slot. Distinct
    // asset IDs can also collide by hash.
    return assetId == null ? 0 : assetId.hashCode();
  }
  
  private Intent createDefaultClickIntent(Context context, String assetId) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(context, AssetInfoActivity.class);
    intent.putExtra("assetid", assetId);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_FROM_BACKGROUND);
    return intent;
  }
  
  private static Intent createMessageClickIntent(Context context, String key, String messageTitle, 
      String messageBody, boolean isHomeScreen, String interactionType) {
    Intent intent = Asset.getViewAssetInfoIntent(context, key,
        AssetInfoActivity.getReferrer("notifications", interactionType, null, -1).build());
    // Home screen messages open the asset browser instead of asset info, while keeping the
    // referrer and extras.
    if (isHomeScreen) {
      intent.setClass(context, AssetBrowserActivity.class);
    }
    intent.putExtra("message_title", messageTitle);
    intent.putExtra("message_body", messageBody);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_FROM_BACKGROUND);
    return intent;
  }

  public void showNotification(Context context, Intent intent, String key, String subtitle, 
      String title, String message, int iconId) {
    if (intent == null) {
      intent = createDefaultClickIntent(context, key);
    }
    String keyForNotification; 
    // The key for the PendingIntent request code is separate from the notification ID. Adding the
    // message title gives each message for an asset its own PendingIntent, so FLAG_ONE_SHOT
    // intents do not overwrite each other.
    if (key == null) {
      keyForNotification = "";
    } else if (intent.hasExtra("message_title")) {
      // The key used for a specific notification is the originally included key and the title of
      // the message.  This allows multiple notifications for an asset.
      keyForNotification = 
          key + intent.getStringExtra("message_title"); 
    } else {
      keyForNotification = key;
    }

    PendingIntent pendingIntent = PendingIntent.getActivity(context, keyForNotification.hashCode(),
        intent, PendingIntent.FLAG_ONE_SHOT);
    
    Notification notification = new Notification(iconId, subtitle, System.currentTimeMillis());
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(context, title, message, pendingIntent);
    
    NotificationManager manager = 
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification ID uses only the asset key, so a later notification for the same asset
    // still replaces the earlier one on screen.
    int id = getNotificationIdForAsset(key);
    notification.setLatestEventInfo(context, title, message, pendingIntent);
    manager.notify(id, notification);
    Log.d("Showing notification: [AssetID=%s, NotificationID=%d, Title=%s, Message=%s]", key, id, 
        title, message);
  }
  
  /**
   * Cancels any notifications that were shown for the given asset ID.
   */
  public void hideNotification(Context context, String key) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels only the notification stored under the asset-key hash.
    manager.cancel(getNotificationIdForAsset(key));
  }
  
  /**
   * Tells the user of an asset's error: as a dialog on its open info screen, or as a
   * notification whose tap shows the detailed message there.
   */
  public void showAssetError(String assetId, String status, String title, String message,
      String detailedTitle, String detailedMessage, String eventName) {
    showServerNotification(assetId, status, title, message, detailedTitle, detailedMessage,
        eventName);
  }
  
  /**
   * With sendNotificationIfPossible, always a notification: its key need not be an asset's ID,
   * so its tap shows the detailed message on the home screen.
   */
  public void showAssetError(String assetId, String status, String title, String message,
      String detailedTitle, String detailedMessage, boolean sendNotificationIfPossible,
      String eventName) {
    if (!sendNotificationIfPossible) {
      showAssetError(assetId, status, title, message, detailedTitle, detailedMessage, eventName);
      return;
    }
    Context app = ServiceLocator.getVendingApplication();
    showNotification(app, createMessageClickIntent(app, assetId, detailedTitle, detailedMessage,
        true, eventName), assetId, status, title, message, android.R.drawable.stat_sys_warning);
  }
  
  /**
   * Bundles asset notification messages into one notification keyed by the hash of the
   * asset ID list passed in.
   *
   * @param context The Application context.
   * @param assetIdsWithUpdates A list of assets that the notification should be on.
   * @param intent The intent that the notification will launch.
   * @param titleId The title that indicates how many notifications are bundled.
   * @param textId The text that indicates what the notification is about.
   */
  public void bundleAssetNotifications(Context context, List<String> assetIdsWithUpdates,
      Intent intent, int titleId, int textId) {
    String stringTitle;
    String stringText;

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    int numNotifications = assetIdsWithUpdates.size();
    // The count is passed as a format argument to both the title and text resources.
    stringTitle = context.getString(titleId, numNotifications);
    stringText = context.getString(textId, numNotifications);
         
    // The list's hashCode depends on order and contents, so the same IDs in the same order replace
    // the earlier bundle.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, assetIdsWithUpdates.hashCode(),
        intent, PendingIntent.FLAG_ONE_SHOT);
    
    int iconId = R.drawable.sym_app_on_sd_unavailable_icon_clickable; 
    
    Notification notification = new Notification(iconId, stringTitle, System.currentTimeMillis());
    // The number field shows how many assets the bundle covers.
    notification.number = numNotifications;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.setLatestEventInfo(context, stringTitle, stringText, pendingIntent);

    manager.notify(assetIdsWithUpdates.hashCode(), notification);
    
    // We should cancel notifications for all these assets after the new notification is displayed.
    for (String assetId : assetIdsWithUpdates) {
      manager.cancel(getNotificationIdForAsset(assetId));
    }
  }
}
