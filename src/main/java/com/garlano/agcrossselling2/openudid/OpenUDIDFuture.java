package com.garlano.agcrossselling2.openudid;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is used to create a `future` in order to wait until the identifier is available.<br>
 * Usage:<br>
 * <font color="red">OpenUDIDFuture.get(); OR</font><br>
 * <font color="red">OpenUDIDFuture.get(long, TimeUnit);</font><br>
 */
public class OpenUDIDFuture implements OpenUDID_manager.OpenUDIDListener, Future<String> {

    private enum State {
        WAITING, DONE, CANCELLED
    }

    /**
     * Capacity one, and get() removes the value, so a second get() on the same future blocks until
     * another value is put.
     */
    private final BlockingQueue<String> openUDIDValue = new ArrayBlockingQueue<>(1);
    private volatile OpenUDIDFuture.State state = State.WAITING;

    /**
     * Creates a new OpenUDIDFuture using the given Application Context and
     * starts the OpenUDID synchronization.
     *
     * @param context the current application context
     */
    public OpenUDIDFuture(Context context) {
        OpenUDID_manager.sync(context, this);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only the flag changes: the sync keeps running and get() still waits for the value.
        // Returns true even after completion.
        this.state = State.CANCELLED;
        return true;
    }

    @Override
    public String get() throws InterruptedException, ExecutionException {
        return this.openUDIDValue.take();
    }

    @Override
    public String get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException,
            TimeoutException {
        // poll returns null on timeout, which is reported as TimeoutException.
        String value = this.openUDIDValue.poll(timeout, unit);
        if (value == null) {
            throw new TimeoutException();
        } else {
            return value;
        }
    }

    @Override
    public boolean isCancelled() {
        return this.state == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return this.state == State.DONE;
    }

    @Override
    public void openUDIDInitialized(String openUDID) {
        try {
            // The value is queued before the state becomes DONE. If put is interrupted, the value
            // is dropped and the state stays WAITING.
            this.openUDIDValue.put(openUDID);
            this.state = State.DONE;
        } catch (InterruptedException e) {
        }
    }
}
