package com.calbetra.snor.view.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Application class. Owns the main-thread Handler through which BluetoothService reports to the
 * screens; each message goes to the callback that was set last.
 */
public class SnorApplication extends Application {

    private Handler.Callback callback;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return callback != null && callback.handleMessage(msg);
        }
    });

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public Handler getHandler() {
        return handler;
    }
}
