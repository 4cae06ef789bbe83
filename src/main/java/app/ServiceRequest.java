/*
 * Runs one call to Services.socialService, presumably on some worker, and reports the outcome. The
 * constructor stores the request code, a copy of the argument array and an optional callback. run
 * dispatches on the code, turns the result into a Number and a status, and passes both to the
 * callback with channel 0. Boolean answers are reported as 1 or 0, and calls that return nothing
 * report 0 or 1.
 */
package app;

import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.ServiceException;

final class ServiceRequest implements Runnable {
    private int requestCode;
    private Object[] args;
    private ResponseCallback callback;
    
    public ServiceRequest(int requestCode, Object[] args, ResponseCallback callback) {
        this.requestCode = requestCode;
        // Copying the array keeps later changes to the caller's array out of the request, but the
        // elements themselves are shared. A null array throws NullPointerException here.
        this.args = new Object[args.length];
        System.arraycopy(args, 0, this.args, 0, args.length);
        this.callback = callback;
    }
    
    @Override
    public void run() {
        // The value reported when a call has no result or fails.
        Integer zero = 0;
        // Status reported to the callback: 1 on success, 2 on a service error, 0 when the lookup failed.
        int errorCode;
        Number responseVal;
        done: {
            try {
                switch (this.requestCode) {
                case 0:
                    Services.socialService.open((String) this.args[0]);
                    errorCode = 1;
                    responseVal = zero;
                    break done;
                    
                case 1:
                    if (Services.socialService.isAvailable((String) this.args[0])) {
                        responseVal = 1;
                        errorCode = 1;
                        break done;
                    }
                    responseVal = 0;
                    errorCode = 1;
                    break done;
                    
                case 2:
                    if (Services.socialService.isLocked((String) this.args[0])) {
                        responseVal = 1;
                        errorCode = 1;
                        break done;
                    }
                    responseVal = 0;
                    errorCode = 1;
                    break done;
                    
                case 5:
                    responseVal = Services.socialService.hasFeature(((Integer) this.args[0]).intValue()) ? 1 : 0;
                    errorCode = 1;
                    break done;
                    
                case 6:
                    Services.socialService.setMode(((Integer) this.args[0]).intValue());
                    responseVal = 1;
                    errorCode = 1;
                    break done;
                    
                case 7:
                    responseVal = Services.socialService.getCount();
                    errorCode = 1;
                    break done;
                    
                case 8:
                    try {
                        responseVal = Services.socialService.getFloat((String) this.args[0]);
                        errorCode = 1;
                        break done;
                    } catch (KeyNotFoundException error) {
                        // A missing key leaves the switch without a status, so control falls to
                        // the lookup-failed status 0.
                        break;
                    }
                    
                case 9:
                    Services.socialService.putFloat((String) this.args[0],
                            ((Float) this.args[1]).floatValue());
                    responseVal = 1;
                    errorCode = 1;
                    break done;
                    
                default:
                    // Only ServiceException is caught, so this exception leaves run and the
                    // callback is never called.
                    throw new IllegalArgumentException("Unknown mRequest code: " + this.requestCode + " for social service.");
                }
            } catch (ServiceException error) {
                // Status 2 with value 0 is reported for any ServiceException thrown by the calls
                // above.
                errorCode = 2;
                responseVal = zero;
                break done;
            }
            errorCode = 0;
            responseVal = zero;
        }
        
        // Without a callback the call still runs, but its result is discarded.
        if (this.callback != null) {
            this.callback.onResponse(0, this.requestCode, responseVal, errorCode);
        }
    }
}
