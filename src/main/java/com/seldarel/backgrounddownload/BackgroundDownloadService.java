/*
 * Runs an Android foreground service that hands queued download requests to a fixed-size thread
 * pool and shows their progress in a notification. beginTask builds the main-thread handler, the
 * two runnables and the pool, then starts the service. onStartCommand posts the foreground
 * notification and starts a loop thread that, every 500 ms, moves requests queued by create into
 * the pool and posts a progress update to the main thread. Requests report back through the
 * callback methods, which update shared static counters and, for each non-canceled completion,
 * post a native tick to the main thread. endTask tears all of this down, and the waitingList lock
 * is held wherever the handler, runnables and pool are set or read.
 */
package com.seldarel.backgrounddownload;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundDownloadService extends Service implements IBackgroundDownloadCallback {
    public static final String logtag = "LogNMPatch_Java";
    //	downloading state
    private static AtomicInteger downloadedFileCount = new AtomicInteger(0);
    private static AtomicLong totalDownloadedSize = new AtomicLong(0);
    /**
     * Starts at 1 rather than 0, so the percent computation has a nonzero total until
     * setDownloadInfo supplies the real size.
     */
    private static AtomicLong totalDownloadSize = new AtomicLong(1);
    private static AtomicInteger totalDownloadFileCount = new AtomicInteger(0);
    /**
     * Set in onCreate and cleared in onDestroy; the loop thread passes it to each request as its
     * callback.
     */
    private static BackgroundDownloadService service = null;
    //    wait download list
    private static final List<BackgroundDownloadRequest> waitingList = new ArrayList<BackgroundDownloadRequest>();
    private static Handler handler = null;
    private static Runnable onFinish = null;
    private static Runnable onProgress = null;
    //    notification
    private static String notification_downloading_msg = "Patch started.";
    private static String notification_complete_msg = "Patch completed.";
    private static String notification_downloading_fail = "Patch stopped.";
    /**
     * Baseline for the speed estimate; 0 means no baseline yet, and GetDownloadSpeed then starts
     * one.
     */
    private static long notification_beforeMs = 0;
    private static long notification_beforeDownloadSize = 0;
    //    thread cycle
    private static Thread mThread = null;
    //    backgrounddownloadservice
    private static Intent Serviceintent = null;
    private static ThreadPoolExecutor executor = null;
    //    binder
    private BackgroundDownloadBinder binder = new BackgroundDownloadBinder(this);

    static long ByteToKByte(long byteval) {
        return byteval / 1024;
    }

    static long ByteToMByte(long byteval) {
        return byteval / (1024 * 1024);
    }

    /**
     * The unit comes from the total, not from the downloaded amount, so both values share a scale:
     * a 5 MB total with 3,500,000 bytes done gives 3.
     */
    static int ByteToProgressInt(long downbyte, long totalbyte) {
        if (totalbyte >= (1024L * 1024L)) {
            return (int) ByteToMByte(downbyte);
        } else if (totalbyte >= 1024L) {
            return (int) ByteToKByte(downbyte);
        } else {
            return (int) downbyte;
        }
    }

    /**
     * Integer division truncates, so 1536 gives "1KB". Values under 1024 get no unit suffix.
     */
    static String ByteToString(long byteval) {
        if (byteval >= (1024L * 1024L)) {
            return ByteToMByte(byteval) + "MB";
        } else if (byteval >= 1024L) {
            return ByteToKByte(byteval) + "KB";
        } else {
            return Long.toString(byteval);
        }
    }

    /**
     * Above 1 KB both values are scaled down first, so 512000 of 1024000 becomes 500/1000 and
     * gives "50.0%". String.format uses the default locale, so the decimal separator can differ.
     */
    static String DownloadPercentToString(long downbyte, long totalbyte) {
        if (totalbyte > 1024L) {
            downbyte /= 1024;
            totalbyte /= 1024;
        }
        double percentDouble = ((double) downbyte / (double) totalbyte) * 100.0;
        return String.format("%.1f%%", percentDouble);
    }

    public static Activity GetActivity() {
        return GameActivity.Get();
    }

    /**
     * Averages over a window that restarts once at least 3 s have passed. With a baseline of
     * 10,000,000 bytes and 12,000,000 bytes 2000 ms later, the rate is 2,000,000 / 2.0 = 1,000,000
     * B/s, shown as "976KB/s", and the baseline stays put.
     */
    static String GetDownloadSpeed(long downbyte, long totalbyte) {
        if (notification_beforeMs == 0) {
            InitDownloadSpeed();
            return "-/s";
        }

        long currentMs = System.currentTimeMillis();
        // Clamped at zero so a counter reset below the baseline cannot give a negative rate.
        double sizeDouble = (double) Math.max(0L, downbyte - notification_beforeDownloadSize);
        double timeDouble = (double) Math.max(0L, currentMs - notification_beforeMs);
        if (timeDouble > 0.0) {
            sizeDouble /= timeDouble / 1000.0;
        }

        if (timeDouble >= 3000) {
            notification_beforeDownloadSize = downbyte;
            notification_beforeMs = currentMs;
        }

        return ByteToString((long) sizeDouble) + "/s";
    }

    static void InitDownloadSpeed() {
        notification_beforeMs = System.currentTimeMillis();
        notification_beforeDownloadSize = 0;
    }

    public native static void nativeProcessTick();

    public native static void nativeWillTerminated();

    /**
     * The native side is told only while a session runs. endTask is called either way and just
     * logs when nothing is running.
     */
    public static void OnWillTerminatedActivity() {
        if (Serviceintent != null) {

            Log.d(logtag, "OnWillTerminatedActivity_1");

            nativeWillTerminated();
        }

        Log.d(logtag, "OnWillTerminatedActivity_2");

        endTask();
    }

    /**
     * Updates the notification only while the total file count is positive and not every file has
     * completed, so it does nothing after setDownloadInfo reports zero files. Example text:
     * "50.0%(3/6) (500MB/1000MB) (976KB/s)".
     */
    public static void ShowNotificationProgress() {
        int totalCount = totalDownloadFileCount.get();
        if (totalCount > 0) {
            int downloadCount = downloadedFileCount.get();
            boolean complete = false;
            if (downloadCount >= totalCount) {
                complete = true;
            }
            if (complete == false) {
                long downloadSize = totalDownloadedSize.get();
                long totalSize = totalDownloadSize.get();

                String text = "";
                if (totalCount > 0) {
                    text += DownloadPercentToString(downloadSize, totalSize);
                    text += "(" + downloadCount + "/" + totalCount + ")";
                } else {
                    text = "(" + downloadCount + ")";
                }

                if (totalSize > 0)
                    text += " (" + ByteToString(downloadSize) + "/" + ByteToString(totalSize) + ")";
                else
                    text += " (" + ByteToString(downloadSize) + ")";

                if (complete == false) {
                    text += " (" + GetDownloadSpeed(downloadSize, totalSize) + ")";
                }

                Log.d(logtag, text);
                BackgroundDownloadNotification.ShowProgress(GetActivity(), notification_downloading_msg, text, downloadCount, totalCount, true);
            }
        }
    }

    /**
     * Interrupting makes the loop thread's sleep throw InterruptedException, which ends its run
     * method.
     */
    static void StopThread() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Does nothing while a session is already running. The pool has exactly threadcount threads
     * and an unbounded queue, so extra requests wait in the queue. ThreadPoolExecutor rejects a
     * threadcount below 1 with IllegalArgumentException.
     */
    public static void beginTask(int threadcount) {
        synchronized (waitingList) {
            if (Serviceintent == null) {
                Log.d(logtag, "beginTask : " + threadcount);
                int sdk_ver = android.os.Build.VERSION.SDK_INT;
                Log.d(logtag, "android.os.Build : " + sdk_ver);

                handler = new Handler(GetActivity().getMainLooper());
                onFinish = new Runnable() {
                    @Override
                    public void run() {
                        nativeProcessTick();
                    }
                };

                onProgress = new Runnable() {
                    @Override
                    public void run() {
                        ShowNotificationProgress();
                    }
                };

                executor = new ThreadPoolExecutor(threadcount, threadcount, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

                Serviceintent = new Intent(GetActivity(), BackgroundDownloadService.class);
                // From Android O on, a service started this way must call startForeground soon
                // afterwards, which onStartCommand does.
                if (sdk_ver >= Build.VERSION_CODES.O) {
                    Log.d(logtag, "startForegroundService");
                    GetActivity().startForegroundService(Serviceintent);
                } else {
                    Log.d(logtag, "startService");
                    GetActivity().startService(Serviceintent);
                }

                // Only the downloaded counters are reset here; the totals come from
                // setDownloadInfo.
                totalDownloadedSize.set(0);
                downloadedFileCount.set(0);
                InitDownloadSpeed();
            }
        }
    }

    public static void cancelNotification() {
        BackgroundDownloadNotification.Cancel(GetActivity());
    }

    /**
     * The request waits in the list until the loop thread drains it, within about 500 ms of the
     * service starting. Before beginTask it just stays queued.
     */
    public static BackgroundDownloadRequest create(String uri, String filePath) {
        BackgroundDownloadRequest request = new BackgroundDownloadRequest(uri, filePath);
        synchronized (waitingList) {
            waitingList.add(request);
        }
        return request;
    }

    public static void endTask() {
        synchronized (waitingList) {
            if (Serviceintent != null) {
                Log.d(logtag, "endTask : 1");

                // Requests not yet running are dropped and the pool's threads end. Nulling handler
                // and runnables makes later completions and ticks post nothing.
                waitingList.clear();
                executor.shutdownNow();
                executor = null;
                handler = null;
                onFinish = null;
                onProgress = null;

                // The loop thread is stopped first so it cannot feed requests or post progress
                // while the service shuts down.
                StopThread();
                try {
                    if (service != null) {
                        // Detaching leaves the current notification visible after the service
                        // stops.
                        service.stopForeground(STOP_FOREGROUND_DETACH);
                        Log.d(logtag, "endTask : 2");
                    }
                } catch (Exception exception) {
                    Log.d(logtag, "endTaskexception: " + exception.toString());
                } finally {
                    // Runs even if stopForeground throws, so the service always stops and a later
                    // beginTask can start a new session.
                    GetActivity().stopService(Serviceintent);
                    Serviceintent = null;
                }
            } else {
                Log.d(logtag, "endTask : returned");
            }
        }
    }


    /**
     * These totals drive the percent text and the completion test in ShowNotificationProgress.
     */
    public static void setDownloadInfo(int file_count, long size) {
        totalDownloadFileCount.set(file_count);
        totalDownloadSize.set(size);
    }

    public static void setNotificationtext(String msg, String msg_complete) {
        notification_downloading_msg = msg;
        notification_complete_msg = msg_complete;
    }

    public static void showNotification(String title) {
        BackgroundDownloadNotification.Show(GetActivity(), title, "", true, true, false);
    }

    /**
     * The service is started, not bound, so binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        synchronized (waitingList) {
            Log.d(logtag, "onCreate");
            service = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (waitingList) {
            Log.d(logtag, "onDestroy");
            StopThread();
            service = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadComplete(boolean iscanceled) {
        downloadedFileCount.addAndGet(1);
        Log.d(logtag, "Service onDownloadComplete: Cnt=" + downloadedFileCount.get() + " Cancel=" + iscanceled);
        synchronized (waitingList) {
            if (handler != null && onFinish != null) {
                if (iscanceled == false) {
                    handler.post(onFinish);
                }
            }
        }
    }

    @Override
    public void OnDownloadProgress(long addsize) {
        totalDownloadedSize.addAndGet(addsize);
    }

    /**
     * Only the first start creates the loop thread; repeated starts just log. START_NOT_STICKY
     * keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mThread == null) {
            NotificationCompat.Builder builder = BackgroundDownloadNotification.CreateBuilder(GetActivity(), notification_downloading_msg, "", false, false, false);
            startForeground(BackgroundDownloadNotification.getId(), builder.build());

            Log.d(logtag, "onStartCommand, startForeground");

            mThread = new Thread("NMPatch Thread") {
                public void run() {
                    while (true) {
                        synchronized (waitingList) {
                            // Requests are drained under the lock so create and endTask cannot
                            // change the list during iteration. If endTask has nulled the pool,
                            // drained requests are dropped.
                            for (BackgroundDownloadRequest request : waitingList) {
                                request.setCallback(service);
                                if (executor != null)
                                    executor.execute(request);
                            }
                            waitingList.clear();
                        }

                        try {
                            Thread.sleep(500L);
                            synchronized (waitingList) {
                                if (handler != null && onProgress != null) {
                                    // Posted each cycle after the sleep, so notification updates
                                    // run on the main thread about every 500 ms.
                                    handler.post(onProgress);
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt from StopThread lands here and ends the loop.
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            };
            mThread.start();
        } else {
            Log.d(logtag, "onStartCommand");
        }

        return START_NOT_STICKY;
    }

    /**
     * Only logs; the downloads keep going after the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(logtag, "onTaskRemoved");
    }

}
