/*
 * Shows toast-style text by adding a view straight to the activity's window manager instead of
 * going through the system toast service. makeText builds the view and layout params. show()
 * enqueues a task on one shared background HandlerThread; the task posts the view's addition to
 * the main thread, sleeps for the duration and posts its removal, so toasts appear one after
 * another. The queue caps waiting toasts at five and gives each an id, which cancel() uses to drop
 * a waiting toast or to interrupt the sleep of the one showing. Only the main-thread handler
 * touches views; the queue thread just sleeps and posts.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zalvovan.util.internal.ToastView;

public class NMToast {
  /**
   * show() maps these two values to 2000 and 3500 ms.
   */
  public static final int LENGTH_SHORT = 0;
  public static final int LENGTH_LONG = 1;

  private static final String TAG = NMToast.class.getName();

  private static final long SHORT_DURATION_TIMEOUT = 2000;
  private static final long LONG_DURATION_TIMEOUT = 3500;
  /**
   * Distance from the bottom edge, turned into pixels by dpToPx.
   */
  private static final int TOAST_Y_OFFSET_DP = 64;

  private final int duration;
  private final Handler handler;
  private final WindowManager.LayoutParams params;
  private final View view;
  private final WindowManager windowManager;
  @NonNull private final Activity activity;

  /**
   * Stays -1 until a show() is accepted by the queue.
   */
  private int queueId;

  private NMToast(@NonNull final Activity activity, @NonNull final CharSequence text, final int duration) {
    queueId = -1;
    // Views must be added and removed on the UI thread, so every window change is posted here.
    handler = new Handler(Looper.getMainLooper());
    this.activity = activity;
    this.duration = duration;
    windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    view = createToastView(activity, text);
    params = createLayoutParams();
  }

  private void addToastView() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // A view that already has a parent cannot be added again, so showing the same toast twice
        // first removes the earlier copy.
        if (view.getParent() != null) {
          windowManager.removeView(view);
        }

        try {
          windowManager.addView(view, params);
        } catch (WindowManager.BadTokenException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private WindowManager.LayoutParams createLayoutParams() {
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    final int layoutDirection = activity.getResources().getConfiguration().getLayoutDirection();

    // Resolves the gravity for right-to-left layouts.
    params.gravity = Gravity.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER, layoutDirection);
    // For example 64 dp at density 2.75 gives 176 px.
    params.y = dpToPx(activity, TOAST_Y_OFFSET_DP);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.format = PixelFormat.TRANSLUCENT;
    params.windowAnimations = android.R.style.Animation_Toast;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      params.setFitInsetsIgnoringVisibility(true);
    }

    int flags = 0;
    // Not focusable and not touchable, so touches and key focus go to the activity underneath.
    flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    params.flags |= flags;

    return params;
  }

  private View createToastView(@NonNull final Context context, @NonNull final CharSequence text) {
    final ToastView toastView = new ToastView(context);

    toastView.setText(text);

    return toastView;
  }

  private int dpToPx(final Context context, final float dp) {
    final float density = context.getResources().getDisplayMetrics().density;
    return Math.round((float) dp * density);
  }

  public static NMToast makeText(@NonNull final Activity activity, @StringRes final int resId, final int duration) {
    return makeText(activity, activity.getResources().getText(resId), duration);
  }

  public static NMToast makeText(@NonNull final Activity activity, @NonNull final CharSequence text, final int duration) {
    return new NMToast(activity, text, duration);
  }

  private void removeToastView() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (view.getParent() != null) {
          windowManager.removeViewImmediate(view);
        }
      }
    });
  }

  /**
   * Drops a pending show. If the view is attached, it also interrupts the queue thread's sleep
   * when that sleep is this toast's, and removes the view. If show() was never accepted, queueId
   * is -1.
   */
  public void cancel() {
    ToastQueue.get().dequeue(queueId);
    if (view.getParent() != null) {
      // When another toast is running the interrupt does nothing, but this view is still removed
      // below.
      ToastQueue.get().interrupt(queueId);
      removeToastView();
    }
  }

  public void show() {
    final long fDelay;

    // Any other duration value is used as a timeout in milliseconds
    switch (duration) {
      case LENGTH_SHORT:
        fDelay = SHORT_DURATION_TIMEOUT;
        break;
      case LENGTH_LONG:
        fDelay = LONG_DURATION_TIMEOUT;
        break;
      default:
        fDelay = duration;
        break;
    }

    // Runs on the queue thread, so the sleep holds back the next toast; an interrupt ends the
    // sleep and skips the removal, which cancel() posts itself.
    final int id = ToastQueue.get().enqueue(new Runnable() {
      public void run() {
        try {
          addToastView();
          Thread.sleep(fDelay);
          removeToastView();
        } catch (final InterruptedException e) {
          e.printStackTrace();
        }
      }
    });

    // A full queue returns -1, leaving queueId at its old value.
    if (id != -1) {
      queueId = id;
    }
  }

  private static class ToastQueue {
    /**
     * Counts only waiting toasts: the count drops as soon as a toast starts running, so at most
     * five wait behind the one showing.
     */
    private static final int MAX_QUEUE_COUNT = 5;

    private final HandlerThread thread;
    private final Handler handler;

    // 동시에 토스트가 보여지지 않도록 큐에 토스트 메시지를 하나씩 큐잉하기 위함 (if your application enqueues several toasts at once)
    // The interrupt only interrupts the sleeping process and does not disrupt the loop,
    // so the Toast in the queue continues to operate even after the cancel() is called.
    private ToastQueue () {
      autoId = 1;
      lock = new Object();
      queueCount = 0;
      thread = new HandlerThread("ToastHandlerThread");
      thread.start();
      handler = new Handler(thread.getLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
          // The running toast leaves the count before it runs, freeing a slot for a new one.
          subQueueCount();
          final Runnable task = (Runnable) msg.obj;
          synchronized (lock) {
            // Records which id is running so interrupt() touches only that toast's sleep.
            runningId = msg.what;
          }
          task.run();
          synchronized (lock) {
            runningId = 0;
            // An interrupt meant for this toast ends with it and never cuts the next one short.
            Thread.interrupted();
          }
        }
      };
    }

    /**
     * The holder class creates the queue and its thread on the first get(), and class loading
     * makes that creation happen once.
     */
    private static class ToastQueueHolder {
      static final ToastQueue instance = new ToastQueue();
    }

    public static ToastQueue get() {
      return ToastQueueHolder.instance;
    }

    /**
     * Starts at 1, so an id is never 0, the idle value of runningId, or -1, the rejected value.
     */
    private int autoId;
    private final Object lock;
    private int queueCount;
    private int runningId;

    private void addQueueCount() {
      synchronized (lock) {
        ++queueCount;
      }
    }

    private void subQueueCount() {
      synchronized (lock) {
        --queueCount;
      }
    }

    /**
     * Message what equals the toast id; the count drops only when a waiting message is found, so a
     * running or finished id changes nothing.
     */
    public void dequeue(final int id) {
      if (handler.hasMessages(id)) {
        handler.removeMessages(id);
        subQueueCount();
      }
    }

    public int enqueue(final Runnable task) {
      // For example, with five toasts waiting, the sixth is refused with -1.
      if (queueCount >= MAX_QUEUE_COUNT) {
        Log.w(TAG, "Already queued " + queueCount + " toasts. Not showing more.");
        return -1;
      }

      final Message message = handler.obtainMessage();

      message.what = autoId;
      message.obj = task;
      handler.sendMessage(message);
      addQueueCount();

      // Returns the id just used, then advances it for the next toast.
      return autoId++;
    }

    public void interrupt(final int id) {
      // Taken under the same lock with which handleMessage resets runningId and clears the
      // interrupt, so an interrupt cannot land on the following toast.
      synchronized (lock) {
        if (runningId == id) {
          thread.interrupt();
        }
      }
    }
  }
}
