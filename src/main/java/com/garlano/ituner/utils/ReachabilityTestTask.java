/*
 * Checks in the background whether the internet is reachable and reports the result to a
 * ReachabilityListener on the main thread. doInBackground first arms a main-looper timeout. It
 * then returns false if MyApplication reports no network; otherwise it resolves two host names in
 * turn and succeeds on the first that resolves. onPostExecute clears the pending timeout and calls
 * onTrue or onFalse. If the timeout fires first, the handler cancels the task and calls onFalse
 * itself.
 */
package com.garlano.ituner.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garlano.ituner.MyApplication;

import java.net.InetAddress;

public class ReachabilityTestTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = ReachabilityTestTask.class.getSimpleName();

    private final TimeoutHandler mTimeoutHandler;
    private final ReachabilityListener mListener;

    private static final int TIMEOUT = 5000;
    private static final String GOOGLE = "google.com";
    private static final String BAIDU = "baidu.com";

    public ReachabilityTestTask(ReachabilityListener listener) {
        mTimeoutHandler = new TimeoutHandler(this);
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Arming the timeout before any lookup bounds slow DNS resolution to TIMEOUT milliseconds
        // (5 s); the handler ignores the message code 1.
        mTimeoutHandler.sendEmptyMessageDelayed(1,TIMEOUT);

        if (!MyApplication.getInstance().isNetworkAvailable()) {
            return false;
        }
        try {
            InetAddress ipAddress = InetAddress.getByName(GOOGLE);
            Log.e(TAG, GOOGLE + ": " + ipAddress);
            if (!ipAddress.getHostName().equals("")) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Reached when the first lookup threw or gave an empty host name; a second host gets one
        // more attempt before the task reports false.
        try {
            InetAddress ipAddress = InetAddress.getByName(BAIDU);
            Log.e(TAG, BAIDU + ": " + ipAddress);
            if (!ipAddress.getHostName().equals("")) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Removing the pending message stops the timeout from also calling onFalse after a result
        // was delivered.
        mTimeoutHandler.removeCallbacksAndMessages(null);

        if (mListener != null) {
            if(aBoolean){
                mListener.onTrue();
            } else {
                mListener.onFalse();
            }
        }
        super.onPostExecute(aBoolean);
    }

    private static class TimeoutHandler extends Handler {

        private final ReachabilityTestTask mTask;

        public TimeoutHandler(ReachabilityTestTask reachabilityTestTask) {
            super(Looper.getMainLooper());
            mTask = reachabilityTestTask;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so this onFalse is the only callback on the timeout path.
            mTask.cancel(true);
            if(mTask.mListener != null){
                mTask.mListener.onFalse();
            }
        }
    }

    public interface ReachabilityListener {
        void onTrue();
        void onFalse();
    }
}
