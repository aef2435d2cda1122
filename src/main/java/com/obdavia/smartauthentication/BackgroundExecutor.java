/*
 * Runs SDK flows on a background thread and reports each outcome back on the main thread. Every
 * task goes to one shared single-thread executor, so flows run one at a time in the order they
 * were submitted. Each wrapper calls the task's blocking method, then posts a Runnable to
 * mainHandler, which init builds on the main looper. A result code of zero triggers the success
 * callback, and any other value is passed to onError.
 */
package com.obdavia.smartauthentication;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provide static methods for executing
 * the SDK flows in a separate thread
 */

public class BackgroundExecutor {

    //region Properties
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Must be set by init before any dispatch, otherwise posting the result throws
     * NullPointerException.
     */
    public static Handler mainHandler = null;
    //endregion

    //region SDK Initialization
    public static void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }
    //endregion

    //region Flow execution
    public static void execute(AuthClient.CertificateUpdateTask task){
        // One worker thread serves every flow, so a long-running flow delays all tasks queued
        // behind it.
        executor.submit(new Runnable(){
            @Override
            public void run() {
                // The whole flow runs on the worker thread, and its code is captured for the
                // main-thread post below.
                int resultCode = task.runFlow();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode != 0) {
                            // A certificate task with no callback finishes silently on both
                            // success and error.
                            if(task.callback != null)
                                task.callback.onError(resultCode);
                        } else {
                            if(task.callback != null)
                                task.callback.onSuccess();
                        }
                    }
                });
            }
        });
    }

    public static void submit(TokenRequest task){
        executor.submit(new Runnable(){
            @Override
            public void run() {
                // getSessionTicket and getToken are read on the main thread only after this call
                // has returned zero.
                int resultCode = task.execute();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode != 0) {
                            task.getCallback().onError(resultCode);
                        } else {
                            task.getCallback().onSuccess(task.getSessionTicket(), task.getToken());
                        }
                    }
                });
            }
        });
    }

    public static void submit(OtpRequest task) {
        executor.submit(new Runnable(){
            @Override
            public void run() {
                int resultCode = task.generateOtp();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(resultCode != 0) {
                            task.getCallback().onError(resultCode);
                        } else {
                            // The auth token is read only on success, after generateOtp has
                            // finished on the worker thread.
                            task.getCallback().onSuccess(task.getAuthToken());
                        }
                    }
                });
            }
        });
    }
    //endregion
}
