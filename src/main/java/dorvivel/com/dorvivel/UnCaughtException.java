package dorvivel.com.dorvivel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Uncaught-exception handler that leaves the failed screen and opens the given hub screen with
 * the message in extra "error". It does not end the process.
 */
class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Intent hub;
    private String message;

    /**
     * A null message sends the exception's own text.
     */
    UnCaughtException(Context context, Class<?> hub, String message) {
        this.context = context;
        this.hub = new Intent(context, hub);
        this.message = message;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        // String.valueOf gives the exception's class name followed by its message.
        hub.putExtra("error", message != null ? message : String.valueOf(throwable));
        // NEW_TASK allows starting from a context that is not an activity. CLEAR_TOP brings back
        // an existing hub and closes the screens above it.
        hub.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Runnable back = () -> {
            context.startActivity(hub);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        };
        // The hub is always started on the main thread. A crash on another thread posts the start
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            back.run();
        } else {
            new Handler(Looper.getMainLooper()).post(back);
        }
    }
}
