package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * What one notification shows. Strings start empty, ids at 0, intents and bitmaps as null. A payload
 * is remote unless the local worker marks it.
 */
public class NotificationPayload {
    public enum SendType {TYPE_LOCAL_PUSH, TYPE_REMOTE_PUSH}

    public SendType pushSendType = SendType.TYPE_REMOTE_PUSH;
    public int notificationId = 0;
    public int notificationGroupId = 0;
    public String notificationGroupKey = "";
    public String customChannelId = "";
    public int remoteType = 0;

    public String contentTitle = "";
    public String contentText = "";
    public String bigContentTitle = "";
    public String bigContentText = "";
    public String characterTitle = "";
    public String characterMessage = "";
    public String characterBigTitle = "";
    public String characterBigMessage = "";

    public String largeIconUrl = "";
    public String bigPictureUrl = "";
    public Bitmap largeIconBitmap = null;
    public Bitmap bigPictureBitmap = null;

    public PendingIntent clickIntent = null;
    public PendingIntent dismissIntent = null;
}
