/*
 * Shows and updates one background-download notification under a fixed ID, either as plain text
 * (Show) or with a progress bar (ShowProgress). Both go through CreateBuilder, which builds a
 * single NotificationCompat.Builder on its first call and creates the notification channel on API
 * 26 and later. Every later call only swaps the title and big text on that same builder. The
 * manager and builder are static and shared by all callers, so state set by one call, such as
 * progress, stays until another call overwrites it. Cancel removes the notification by the same
 * ID.
 */
package com.seldarel.backgrounddownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BackgroundDownloadNotification {
	/**
	 * Fetched lazily by the first Cancel, Show or ShowProgress and then kept for the life of the
	 * process.
	 */
	private static NotificationManager mNotificationManager = null;
	/**
	 * Once non-null it is never rebuilt, so the icon, tap intent, ticker, content text and
	 * alert-once flag keep the values from the first build.
	 */
	private static NotificationCompat.Builder mBuilder = null;

	/**
	 * Used as the notify/cancel ID and also as the PendingIntent request code.
	 */
	private static int NOTIFICATION_ID = 202000;

	private static final String NOTIFICATION_CHANNEL_ID = "Patch_bd_raven2";
	private static final String NOTIFICATION_CHANNEL_NAME = "Patch background download (raven2)";

	public static void Cancel(Context context){
		Log.d("LogNMPatch_Java", "Cancel");

		if( mNotificationManager == null ) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if( mNotificationManager != null ) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Returns null only when no builder exists yet and the context is null or yields no
	 * notification service; on the reuse path the context is not read at all.
	 */
	public static NotificationCompat.Builder CreateBuilder(Context context, String title, String message, boolean bFeedback, boolean bSilent, boolean onlyAlertOnce) {
		// Reuse the existing builder, only updating the texts
		if( mBuilder != null ) {

			mBuilder
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText( message ));

			return mBuilder;
		}

		if(context == null) {
			Log.d("LogNMPatch_Java", "CreateBuilder context null");
			return null;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager == null) {
			return null;
		}

		// Targets the context's own class, so a tap reopens that activity; CLEAR_TOP with
		// SINGLE_TOP brings an existing instance forward instead of stacking a new one, and
		// FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
		Intent intent = new Intent(context, context.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE);

		int iconResId = getNotificationIconID(context);

		mBuilder = new NotificationCompat.Builder(context, getChannelId())
				.setSmallIcon(iconResId)

				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText( message ))
				.setContentIntent(pendingIntent)
				.setTicker(title)
				.setWhen( System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setProgress(0,0,false)
				.setOngoing(false)
				.setVisibility( Notification.VISIBILITY_PUBLIC )
		;

		int currentapiVersion = Build.VERSION.SDK_INT;

		mBuilder.setContentText(message);

		// Notification channels exist only from API 26 (O).
		if (currentapiVersion >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = notificationManager.getNotificationChannel( getChannelId() );
			if( channel == null )
			{
				// Vibration, lights, sound and badge can only be set when the channel is first
				// created; the system ignores later changes to them.
				channel = new NotificationChannel(getChannelId(), getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration( false );
                channel.enableLights( false );
                channel.setSound( null,  null );
                channel.setShowBadge(false);
				notificationManager.createNotificationChannel(channel);
				Log.d("LogNMPatch_Java", "createNotificationChannel");
			}
			else
			{
				// For an existing channel only the user-visible name can change, so re-registering
				// it renames the channel to the current title.
				channel.setName( title );
				notificationManager.createNotificationChannel(channel);
				Log.d("LogNMPatch_Java", "createNotificationChannel : setName : "+ title);
			}
			mBuilder.setChannelId(getChannelId());
		}

		mBuilder.setOnlyAlertOnce(onlyAlertOnce);

		return mBuilder;
	}

	public static void Show(Context context, String title, String message, boolean bFeedback, boolean bSilent, boolean onlyAlertOnce ) {
		Log.d("LogNMPatch_Java", "Show : notify1 : "+ title);

		if( mNotificationManager == null ) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if( mNotificationManager != null ) {
			Log.d("LogNMPatch_Java", "Show : notify2 : "+ title);

			NotificationCompat.Builder builder = CreateBuilder(context, title, message, false, false	, onlyAlertOnce	);

			// The builder is shared, so this clears any bar left by an earlier ShowProgress.
			builder.setProgress(0,0,false);

			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Shows a determinate bar; for example currentProgress 30 and maxProgress 120 fill it a
	 * quarter, because setProgress takes the maximum first.
	 */
	public static void ShowProgress(Context context, String title, String message, int currentProgress, int maxProgress, boolean onlyAlertOnce) {
		if( mNotificationManager == null ) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		if( mNotificationManager != null ) {
			NotificationCompat.Builder builder = CreateBuilder(context, title, message, false, false	, onlyAlertOnce	);
			builder.setProgress(maxProgress,currentProgress,false);

			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}

	}

	public static String getChannelId() {
		return NOTIFICATION_CHANNEL_ID;
	}
	public static String getChannelName() {
		return NOTIFICATION_CHANNEL_NAME;
	}
	public static int getId()
	{
		return NOTIFICATION_ID;
	}

	public static int getNotificationIconID(Context context)
	{
		// getIdentifier returns 0 when the app has no drawable named push_icon.
		int iconId = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
		if (iconId == 0) {
			// Fall back to the application icon
		 	iconId = context.getApplicationInfo().icon;
		}

		return iconId;
	}
}
