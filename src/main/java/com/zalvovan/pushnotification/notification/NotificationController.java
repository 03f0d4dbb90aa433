/*
 * Builds and posts a notification from a push payload. It chooses a channel and its display
 * settings, waits for the payload's images, then posts the notification and, on Android N and
 * later, a group summary. Titles and messages may carry a placeholder that is replaced with the
 * stored push nickname, and all text is parsed as HTML. The chosen settings and nickname live in
 * fields set by showNotification and read again inside the image callback, which may run later on
 * a worker thread.
 */
package com.zalvovan.pushnotification.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.NotificationSettings;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

public class NotificationController {

    private enum TextType {TITLE, MESSAGE, BIG_TITLE, BIG_MESSAGE}

    /**
     * Placeholder token that character texts may contain; each occurrence is replaced by
     * characterName.
     */
    private static String CHARACTER_KEY = "NMG_KEY_CHARACTER";
    private NotificationSettings notificationSettings = null;
    private String characterName = "";

    /**
     * Substitution needs a non-empty nickname and a text that actually contains the token;
     * otherwise the plain text is used.
     */
    private boolean canUseCharacterText(String characterText) {
        return !characterName.isEmpty()
                && !characterText.isEmpty()
                && characterText.contains(CHARACTER_KEY);
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(s);
    }

    /**
     * For each text type the character variant wins when usable. Example: nickname "Hero" and
     * characterTitle "Welcome back, NMG_KEY_CHARACTER" give "Welcome back, Hero". With an empty
     * nickname, contentTitle is returned instead.
     */
    private String getCharacterText(NotificationPayload payload, TextType type) {
        switch (type) {
            case TITLE:
                return canUseCharacterText(payload.characterTitle)
                        ? payload.characterTitle.replace(CHARACTER_KEY, characterName)
                        : payload.contentTitle;
            case MESSAGE:
                return canUseCharacterText(payload.characterMessage)
                        ? payload.characterMessage.replace(CHARACTER_KEY, characterName)
                        : payload.contentText;
            case BIG_TITLE:
                return canUseCharacterText(payload.characterBigTitle)
                        ? payload.characterBigTitle.replace(CHARACTER_KEY, characterName)
                        : payload.bigContentTitle;
            case BIG_MESSAGE:
                return canUseCharacterText(payload.characterBigMessage)
                        ? payload.characterBigMessage.replace(CHARACTER_KEY, characterName)
                        : payload.bigContentText;
        }

        return "";
    }

    private int getSmallIconResourceId(Context context) {
        // getIdentifier returns 0 when the app has no drawable named push_icon; the application's
        // own icon is then used.
        int id = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());
        return (id == 0) ? context.getApplicationInfo().icon : id;
    }

    /**
     * The summary shows the app label as both title and text and shares the payload's group key.
     * Because of GROUP_ALERT_CHILDREN, only child notifications make sound or vibrate.
     */
    private Notification makeGroupNotification(Context context, NotificationPayload payload, String channelId) {
        String applicationLabel = Utils.getApplicationLabel(context);

        NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                .setContentTitle(applicationLabel)
                .setContentText(applicationLabel)
                .setSmallIcon(getSmallIconResourceId(context))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.notificationGroupKey)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true);

        // A colour of 0 is treated as unset and leaves the system default.
        if (notificationSettings != null && notificationSettings.getGroupNotificationIconColor() != 0) {
            groupBuilder.setColor(notificationSettings.getGroupNotificationIconColor());
        }

        return groupBuilder.build();
    }

    public void showNotification(final Context context, final NotificationPayload payload) {
        // A payload without message text is dropped before any channel is created or image loaded.
        if (payload.contentText.isEmpty()) {
            return;
        }

        CPPNativeShredPref pref = CPPNativeShredPref.getInstance();
        characterName = pref.getPushNickname();

        NotificationChannelManager manager = new NotificationChannelManager();
        // The settings lookup uses the id actually chosen, which may be the "default" fallback. A
        // null result is replaced by the default settings.
        final String channelId = manager.createChannel(context, payload);
        NotificationSettings settings = NotificationCustomSettings.getInstance().getNotificationSettingsFromChannelId(payload.pushSendType, channelId);
        if (settings == null) {
            settings = NotificationCustomSettings.getInstance().getDefaultNotificationSettings();
        }
        notificationSettings = settings;

        DLog.d("[" + payload.pushSendType.name() + "] NotificationSettings: " + notificationSettings);

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.setImageBitmap(payload, new ImageLoader.CompleteListener() {
            @Override
            public void onComplete() {
                // Runs on the calling thread when no image needs downloading; otherwise it runs on
                // an ImageLoader pool thread once downloads finish or time out. Priority and
                // defaults only take effect below O; from O on, the channel governs sound,
                // vibration and importance.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(fromHtml(getCharacterText(payload, TextType.TITLE)))
                        .setContentText(fromHtml(getCharacterText(payload, TextType.MESSAGE)))
                        .setSmallIcon(getSmallIconResourceId(context))
                        .setPriority((notificationSettings != null) ? notificationSettings.getPriority() : NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true);

                if (notificationSettings != null && notificationSettings.getNotificationIconColor() != 0) {
                    builder.setColor(notificationSettings.getNotificationIconColor());
                    DLog.d("[" + payload.pushSendType.name() + "] " + notificationSettings.channelId);
                }

                // Grouping is applied only from N on, matching the summary posted at the end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setGroup(payload.notificationGroupKey)
                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                }

                if (payload.largeIconBitmap != null)
                    builder.setLargeIcon(payload.largeIconBitmap);

                // The expanded title and message fall back to the collapsed ones when their own
                // text is empty.
                String characterBigTitle = getCharacterText(payload, TextType.BIG_TITLE);
                if (characterBigTitle.isEmpty()) {
                    characterBigTitle = getCharacterText(payload, TextType.TITLE);
                }
                String characterBigMessage = getCharacterText(payload, TextType.BIG_MESSAGE);
                if (characterBigMessage.isEmpty()) {
                    characterBigMessage = getCharacterText(payload, TextType.MESSAGE);
                }

                NotificationCompat.Style bigTextStyle;
                // A loaded big picture selects BigPictureStyle, with the message as summary text;
                // bigLargeIcon(null) hides the large icon while expanded. Otherwise the message is
                // shown as expandable big text.
                if (payload.bigPictureBitmap != null) {
                    bigTextStyle = new NotificationCompat.BigPictureStyle().bigPicture(payload.bigPictureBitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setBigContentTitle(fromHtml(characterBigTitle))
                            .setSummaryText(fromHtml(characterBigMessage));

                } else {
                    bigTextStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(fromHtml(characterBigTitle))
                            .bigText(fromHtml(characterBigMessage));
                }
                builder.setStyle(bigTextStyle);

                if (payload.clickIntent != null)
                    builder.setContentIntent(payload.clickIntent);

                if (payload.dismissIntent != null)
                    builder.setDeleteIntent(payload.dismissIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting with an id that is already shown replaces that notification.
                notificationManager.notify(payload.notificationId, builder.build());

                // The summary is posted after the child under notificationGroupId, so repeated
                // pushes in one group replace a single summary instead of stacking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Notification groupNotification = makeGroupNotification(context, payload, channelId);
                    notificationManager.notify(payload.notificationGroupId, groupNotification);
                }
            }
        });
    }


}
