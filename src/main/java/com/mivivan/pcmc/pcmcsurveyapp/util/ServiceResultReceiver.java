/*
 * A ResultReceiver that forwards each result to a Receiver registered through setReceiver, on the
 * thread of the Handler given to the constructor. setReceiver must be called before any result
 * arrives, because onReceiveResult calls the stored receiver without a null check.
 */
package com.mivivan.pcmc.pcmcsurveyapp.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ServiceResultReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        mReceiver.onReceiveResult(resultCode, resultData);
    }
}
