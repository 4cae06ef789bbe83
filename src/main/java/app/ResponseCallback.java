/*
 * Callback given a service number, an operation number, a result object and an error code.
 */
package app;

public interface ResponseCallback {
    void onResponse(int service, int operation, Object result, int errorCode);
}
