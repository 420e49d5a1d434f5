/*
 * Runs one of two jobs picked by kind, casting its untyped fields differently for each. Kind 0
 * handles a media method call off the main thread. "inspectMedia" probes a path and returns its
 * info map. Any other method converts an input file to WAV at an output path and passes the shared
 * cancel flag along. The outcome, or the caught exception, is posted back as a ScanTask on the
 * manager's main handler. Any other kind reports an error through a MethodResult's delegate, using
 * the service, flag and result fields as error code, message and details.
 */
package app.media;

import android.os.Handler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import results.MethodResult;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MethodCallRunnable implements Runnable {
    public final int kind;
    public final Object call;
    public final Object service;
    public final Serializable flag;
    public final Object result;

    public MethodCallRunnable(Object call, Object service, Serializable flag, Object result, int kind) {
        this.kind = kind;
        this.call = call;
        this.service = service;
        this.flag = flag;
        this.result = result;
    }

    @Override
    public final void run() {
        String failureCode;
        String failureMessage;
        switch (kind) {
            case 0: {
                String argument;
                MethodCall call = (MethodCall) this.call;
                PlaybackManager service = (PlaybackManager) this.service;
                Handler mainHandler = service.mainHandler;
                AtomicBoolean cancelled = (AtomicBoolean) this.flag;
                MethodChannel.Result result = (MethodChannel.Result) this.result;
                try {
                    Map success;
                    // Every method name other than "inspectMedia" is treated as a conversion, so
                    // only these two methods should be routed here.
                    if (call.method.equals("inspectMedia")) {
                        argument = (String) call.argument("path");
                        if (argument == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        success = PlaybackManager.probeMediaInfo(argument);
                    } else {
                        argument = (String) call.argument("input");
                        if (argument == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        String outputPath = (String) call.argument("output");
                        if (outputPath == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        PlaybackManager.convertToWav(argument, outputPath, cancelled);
                        // Conversion writes to the output path and yields no payload, so a null
                        // success value is posted.
                        success = null;
                    }
                    // The reply is handed to the main handler rather than answered on this worker
                    // thread.
                    mainHandler.post(new ScanTask(service, result, success, 2));
                } catch (Exception failure) {
                    mainHandler.post(new ScanTask(service, result, failure, 3));
                }
                break;
            }
            default: {
                // In this branch the fields carry different meanings: call is the MethodResult,
                // service the error code and flag the message.
                MethodResult result = (MethodResult) this.call;
                failureCode = (String) this.service;
                failureMessage = (String) this.flag;
                result.delegate.error(failureCode, failureMessage, this.result);
            }
        }
    }
}
