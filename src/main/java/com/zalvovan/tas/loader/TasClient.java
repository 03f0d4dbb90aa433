/*
 * Fetches a helper jar at runtime from the separate package com.zalvovan.tasmanager and forwards
 * calls into it through reflection. initialize checks that an instrumentation targeting that
 * package is installed, registers a receiver on its own handler thread, broadcasts a request, and
 * waits up to 500 ms on a latch while ContentHandler writes the reply bytes to
 * files/tas/expansion.jar. It then loads that file with a DexClassLoader, caches two static send
 * methods and calls the jar's own initialize. The singleton holds the loader and the cached
 * methods, which sendMessage, sendAsyncMessage and getPhysicalScreenSize rely on.
 */
package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasClient {

    /**
     * Recreated by each registerResolver and cleared by unregisterResolver; resolveReceiver posts
     * every received payload through it.
     */
    private ContentHandler handler;
    /**
     * Set by the first caller of initialize and reset to false on each failure path, so a later
     * call can retry; it stays true after a success.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * These three fields stay null until initialize reaches the matching step.
     */
    private DexClassLoader dexClassLoader = null;
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    /**
     * The holder class is initialized, and the instance built, on the first getInstance call, with
     * JVM class initialization making that thread-safe.
     */
    private static class InstanceHolder {
        static TasClient instance = new TasClient();
    }

    private TasClient() {
    }

    public static TasClient getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A null target in queryInstrumentation lists instrumentation for all packages; the result is
     * true when any entry targets the manager package, and false for an empty list.
     */
    private boolean hasTasManager(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager packageMgr = context.getPackageManager();
        if (packageMgr == null) {
            return false;
        }
        List<InstrumentationInfo> instrumentationInfos = packageMgr.queryInstrumentation(null, 0);
        Iterator<InstrumentationInfo> iter = instrumentationInfos.iterator();
        while (iter.hasNext()) {
            InstrumentationInfo instrumentationInfo = iter.next();
            String tasManagerPackageName = "com.zalvovan.tasmanager";
            if (instrumentationInfo.targetPackage.equals(tasManagerPackageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The request goes only to the manager package, carrying the URI
     * tascontent:com.zalvovan.tasmanager; the answer is expected back as a RESOLVE_TAS_CONTENT
     * broadcast.
     */
    private void requestContent(Context context) {
        if (context != null) {
            Intent requestIntent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
            String tasManagerPackageName = "com.zalvovan.tasmanager";
            requestIntent.setPackage(tasManagerPackageName);

            Uri contentUri = Uri.fromParts("tascontent", tasManagerPackageName, null);
            requestIntent.setData(contentUri);
            String tag = "TAS-SDK";
            Log.d(tag, "send request for content");
            context.sendBroadcast(requestIntent);
        }
    }

    /**
     * Broadcasts are delivered on a new HandlerThread rather than the caller's looper, so they can
     * still be handled while initialize blocks its own thread on the latch.
     */
    private void registerResolver(Context context, CountDownLatch latch, File file) {
        if (context == null || latch == null || file == null) {
            return;
        }
        String getContentFilterPlaceholder = "tascontent";
        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        // A reply without a data URI in the tascontent scheme does not match this filter and is
        // never delivered.
        filter.addDataScheme(getContentFilterPlaceholder);
        // For example, in package com.zalvovan.raven2 the thread is named
        // com.zalvovan.raven2_ContentHandlerThread.
        HandlerThread thread = new HandlerThread(context.getPackageName() + "_" + ContentHandler.class.getSimpleName() + "Thread");
        thread.start();
        handler = new ContentHandler(thread.getLooper(), latch, file);
        // Only a sender holding this signature permission, the TAS manager, can hand in the expansion
        String resolvePermission = "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT";
        context.registerReceiver(resolveReceiver, filter, resolvePermission, handler);
    }

    private void unregisterResolver(Context context) {
        if (context == null)
            return;

        if (handler != null) {
            // quitSafely lets messages already queued, such as a pending file write, run before
            // the thread stops.
            handler.getLooper().quitSafely();
            handler = null;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; swallowing it lets this run after a failed or skipped registration.
            context.unregisterReceiver(resolveReceiver);

        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Looks up the helper class in the loaded jar on every call and invokes its static method;
     * returns null when no loader exists or any reflective step throws.
     */
    public Point getPhysicalScreenSize(Context context) {
        if (dexClassLoader != null) {
            try {
                Class<?> TasMessageHelperClazz = dexClassLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method method = TasMessageHelperClazz.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                return (Point) method.invoke(null, context);
            } catch (Exception e) {
                String tag = "TAS-SDK";
                Log.i(tag, "getDevicePhysicalScreenSize exception");
            }
        } else {
            String tag = "TAS-SDK";
            Log.d(tag, "The dexClassLoader is not available.");
        }
        return null;
    }

    public String getSdkVersion() {
        return "v1.4.0";
    }

    /**
     * Invokes the cached static method; if initialize has not set it, the field is null, and the
     * exception is caught and logged like any other, so nothing is sent.
     */
    public void sendMessage(int id, String payload) {
        try {
            sendMessageMethod.invoke(null, id, payload);

        } catch (Exception e) {
            String tag = "TAS-SDK";
            Log.i(tag, "sendMessage exception");
        }
    }

    public void sendAsyncMessage(String payload) {
        try {
            sendAsyncMessageMethod.invoke(null, payload);

        } catch (Exception e) {
            String tag = "TAS-SDK";
            Log.i(tag, "sendAsyncMessage exception");
        }
    }

    /**
     * Runs on the handler thread and only passes the byte extra on as message 0, leaving the file
     * write to ContentHandler.
     */
    private BroadcastReceiver resolveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String tag = "TAS-SDK";
            Log.i(tag, "Received - action= " + action);
            if (action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")) {
                // The extra may be absent, giving null; handleMessage treats that like an empty
                // payload.
                byte[] bytes = (intent.getByteArrayExtra(Intent.EXTRA_STREAM));
                Message message = handler.obtainMessage(0, bytes);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Writes one payload to the target file and always releases the latch. A null or empty
     * payload, or a failed write, clears its file reference; the jar was deleted before the
     * request, so initialize then finds no file and fails.
     */
    class ContentHandler extends Handler {
        private CountDownLatch latch;
        private File file;

        public ContentHandler(Looper tasLooper, CountDownLatch latch, File file) {
            super(tasLooper);
            this.latch = latch;
            this.file = file;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                byte[] bytes = (byte[]) msg.obj;
                try {
                    if (bytes != null && bytes.length > 0) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            fileOutputStream.write(bytes);
                        }
                    } else {
                        file = null;
                    }
                } catch (IOException | NullPointerException ignored) {
                    file = null;
                }
                // Counting down on failure too ends the wait at once instead of at the 500 ms
                // timeout.
                latch.countDown();
            }
        }
    }

    /**
     * Returns true only when the loaded jar's own initialize returns true; every other path logs a
     * reason and returns false.
     */
    public boolean initialize(Context context, OnMessageListener listener) {
        // When two callers race, only the one that flips false to true continues; the other
        // returns false, as does any call after a success.
        if (initStarted.compareAndSet(false, true) == false) {
            String tag = "TAS-SDK";
            Log.i(tag, "SDK has already proceed init process");
            return false;
        }

        // Only Activity or Application contexts pass; a Service context, for instance, is
        // rejected.
        if (!(context != null && (context instanceof Activity || context instanceof Application))) {
            String tag = "TAS-SDK";
            Log.i(tag, "SDK initialized fail - Context is not valid");
            initStarted.set(false);
            return false;
        }

        if (listener == null) {
            String tag = "TAS-SDK";
            Log.i(tag, "SDK initialized fail - OnMessageListener is not valid");
            initStarted.set(false);
            return false;
        }

        if (hasTasManager(context)) {
            File file = new File(context.getFilesDir(), "tas");
            if (!file.exists()) {
                if (!file.mkdir()) {
                    String tag = "TAS-SDK";
                    Log.i(tag, "SDK initialized fail - Failed to create dir on internal storage");
                    initStarted.set(false);
                    return false;
                }
            }

            File tasFile = new File(file, "expansion.jar");

            // Removing a jar left from an earlier run ensures only freshly delivered content can
            // pass the existence check below.
            if (tasFile.exists()) {
                tasFile.delete();
            }

            CountDownLatch latch = new CountDownLatch(1);

            // The expansion arrives by broadcast from the TAS manager; wait briefly for it to be written
            registerResolver(context, latch, tasFile);
            requestContent(context);
            // The calling thread blocks for at most this many milliseconds.
            int acquireContentTimeout = 500;
            try {
                boolean didFinish = latch.await(acquireContentTimeout, TimeUnit.MILLISECONDS);
                // The receiver and thread are torn down before the result is checked, so both
                // outcomes clean up.
                unregisterResolver(context);
                if (!didFinish) {
                    String tag = "TAS-SDK";
                    Log.i(tag, "SDK initialized fail - Not Supported Environment");
                    initStarted.set(false);
                    return false;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
                unregisterResolver(context);
                String tag = "TAS-SDK";
                Log.e(tag, "Exception occurred while initializing : " + e.toString());
                initStarted.set(false);
                return false;
            }

            try {
                boolean didInit = false;
                String filePath = tasFile.getAbsolutePath();
                if (!TextUtils.isEmpty(filePath) && tasFile.exists() && tasFile.canRead()) {
                    // getCodeCacheDir exists from API 21; earlier versions use the cache directory
                    // for optimized dex output.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Using the app's class loader as parent lets the jar's classes resolve
                        // app types such as OnMessageListener.
                        dexClassLoader = new DexClassLoader(filePath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                    } else {
                        dexClassLoader = new DexClassLoader(filePath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                    }

                    Class<?> TasExpansionClazz = dexClassLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                    // setSdkVersion is optional: a jar without it still initializes, but the
                    // lookups below must succeed or the catch ends initialization.
                    try {
                        Method method = TasExpansionClazz.getDeclaredMethod("setSdkVersion", String.class);
                        method.invoke(null, getSdkVersion());
                    } catch (NoSuchMethodException ignore) {
                    }

                    sendMessageMethod = TasExpansionClazz.getDeclaredMethod("sendMessage", int.class, String.class);
                    sendAsyncMessageMethod = TasExpansionClazz.getDeclaredMethod("sendAsyncMessage", String.class);
                    Method initMethod = TasExpansionClazz.getDeclaredMethod("initialize", Context.class, Object.class);
                    // The listener goes in as Object; the boxed Boolean result is unboxed here,
                    // and a null result would throw into the catch below.
                    didInit = (boolean) initMethod.invoke(null, context, listener);
                }

                if (didInit) {
                    String tag = "TAS-SDK";
                    Log.i(tag, "SDK initialized success");
                    return true;
                } else {
                    String tag = "TAS-SDK";
                    Log.i(tag, "SDK initialized fail");
                    initStarted.set(false);
                    return false;
                }

            } catch (Exception e) {
                String tag = "TAS-SDK";
                Log.e(tag, "Exception occurred while initializing : " + e.toString());
                Log.i(tag, "SDK initialized fail");
                initStarted.set(false);
                return false;
            }

        } else {
            String tag = "TAS-SDK";
            Log.i(tag, "SDK initialized fail - Not Supported Environment");
            initStarted.set(false);
            return false;
        }
    }
}
