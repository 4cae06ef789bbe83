package app;

/**
 * Receives the outcome of a service request.
 */
public interface ResponseCallback {
    void onResponse(int requestId, int status, Object result, int errorCode);
}
