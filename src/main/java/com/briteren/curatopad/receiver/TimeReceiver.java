/*
 * Forwards the system's minute ticks to one listener set from outside; other actions, and ticks
 * that arrive with no listener, are ignored.
 */
package com.briteren.curatopad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the system's minute ticks (ACTION_TIME_TICK) to its listener.
 */
public class TimeReceiver extends BroadcastReceiver {
    private OnTimeListener listener;

    public void setOnTimeListener(OnTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ACTION_TIME_TICK reaches only receivers registered in code, so this receiver must be
        // registered with registerReceiver to hear it.
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction()) && listener != null) {
            listener.onTimeTick();
        }
    }

    public interface OnTimeListener {
        void onTimeTick();
    }
}
