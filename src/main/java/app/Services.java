/*
 * Routes requests to a SocialService through one SingleThreadWorker. initializeServices must run
 * first to start the worker, and setSocialService must supply the service before request accepts
 * anything. destroyServices stops the worker, after which initializeServices may create a new one.
 */
package app;

import android.content.Intent;

import norrolio.gameconsole.services.ServiceException;
import norrolio.gameconsole.services.SocialService;

public final class Services {
    private static SingleThreadWorker worker;
    static SocialService socialService;
    private static boolean initialized;

    static {
        socialService = null;
        initialized = false;
    }

    public static final void initializeServices() {
        if (initialized) {
            throw new RuntimeException("Cannot reinitialize services! Call destroyServices() first!");
        } else {
            worker = new SingleThreadWorker();
            worker.start();
            initialized = true;
        }
    }

    /**
     * Checks run in order: only service type 0 is known, then initialization, then a set social
     * service, then non-null params. Passing requestNow as true makes post run the ServiceRequest
     * on the calling thread.
     */
    public static void request(int serviceTypeId, int requestCode, Object[] params, ResponseCallback responseCallback, boolean requestNow) {
        if (serviceTypeId != 0) {
            throw new IllegalArgumentException("Unknown service: " + serviceTypeId);
        } else if (!initialized) {
            throw new RuntimeException("Please call initializeServices() prior to requesting services.");
        } else if (socialService == null) {
            throw new RuntimeException("Invoke setSocialService() before attempting requests.");
        } else if (params == null) {
            throw new RuntimeException("Params cannot be null!");
        } else {
            worker.post(new ServiceRequest(requestCode, params, responseCallback), requestNow);
        }
    }

    /**
     * The service stays set even if parsing or processing the intent throws a ServiceException,
     * which is ignored.
     */
    public static void setSocialService(SocialService service, Intent intent) {
        socialService = service;

        try {
            socialService.processRequest(socialService.parseIntent(intent));
        } catch (ServiceException ignored) {
            ;
        }

    }

    public static final void destroyServices() {
        if (initialized) {
            worker.stop();
            initialized = false;
        } else {
            throw new IllegalStateException("Services were already destroyed!");
        }
    }

    public static final boolean isInitialized() {
        return initialized;
    }
}
