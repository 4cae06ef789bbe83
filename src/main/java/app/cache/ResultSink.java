/*
 * Copies each service reply and error code into GameBridge's static fields for its service calls
 * to read.
 */
package app.cache;

import app.ResponseCallback;

final class ResultSink implements ResponseCallback {
    ResultSink() {
    }

    @Override
    public void onResponse(int service, int operation, Object result, int errorCode) {
        GameBridge.lastResult = result;
        GameBridge.resultCode = errorCode;
    }
}
