/*
 * Shows toasts through one shared instance that posts itself to a Handler. A Handler made with no
 * arguments is bound to the Looper of the thread that initializes the class. Each toast overload
 * stores context, message and duration in fields and then posts. run reads those fields when it
 * runs, so two calls made before it runs show the last message twice.
 */
package com.ixvelix.ciandoaudioplayer.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class Toaster implements Runnable {
    private static Toaster instance;
    private Context context;
    private String message;
    private int duration;
    private Handler handler = new Handler();

    static {
        instance = new Toaster();
    }

    private Toaster() {
        super();
    }

    public static Toaster getInstance() {
        return instance;
    }

    public void toast(Context context, int resId) {
        this.toast(context, resId, Toast.LENGTH_SHORT);
    }

    public void toast(Context context, String message) {
        this.toast(context, message, Toast.LENGTH_SHORT);
    }

    public void toast(Context context, int resId, int duration) {
        this.toast(context, context.getString(resId), duration);
    }

    public void toast(Context context, String message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
        this.getHandler().post(this);
    }

    public synchronized Handler getHandler() {
        return handler;
    }

    @Override
    public void run() {
        // A missing context or a null or empty message shows nothing.
        if (context != null && this.message != null && !"".equals(message)) {
            Toast.makeText(context, message, duration).show();
        }
    }

}
