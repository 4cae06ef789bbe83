/*
 * Finds the device's subscriber identity (IMSI) in three stages. A non-empty string resource named
 * simulatedIMSI wins outright. Otherwise the telephony subscriber id is read, and when that is
 * null or too short, a system property is read through a getprop process and the longer of the two
 * strings is kept. A final filter turns any result starting with "000" into null. The resolver
 * holds no per-call state, so its one eager instance can be shared.
 */
package norrolio.gameconsole.services;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import norrolio.common.logger.LogUtil;

public class ImsiResolver
{
    private static ImsiResolver instance = new ImsiResolver();

    private ImsiResolver()
    {
    }

    public static ImsiResolver getInstance()
    {
        return instance;
    }

    public String resolveImsi(Context context)
    {
        String imsi = null;

        // getIdentifier returns 0 when the app ships no such resource, so the simulated branch
        // runs only for builds that define it.
        int simulatedId = context.getResources().getIdentifier("simulatedIMSI", "string", context.getPackageName());
        if(simulatedId != 0)
        {
            imsi = context.getString(simulatedId);
        }

        if(imsi != null && imsi.length() > 0)
        {
            LogUtil.logInfo("IMSI is simulated");
        }
        else
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String subscriberId = null;
            try
            {
                // No telephony gives a null manager; API 29+ refuses the id to normal apps.
                subscriberId = tm != null ? tm.getSubscriberId() : null;
            }
            catch(SecurityException e)
            {
                LogUtil.logWarning("subscriber id not readable: %s", e.getMessage());
            }
            imsi = subscriberId;

            // Valid means more than 12 characters: a 13-character id passes, while null or a
            // 12-character id triggers the fallback. imsi already holds the subscriber id in case
            // every later step fails.
            if(!isValidImsi(subscriberId))
            {
                LogUtil.logWarning("an invalid (short or null) IMSI number was extracted. resolving to sim extraction alternative using the runtime " + subscriberId);
                try
                {
                    Process p = Runtime.getRuntime().exec("getprop ril.IMSI");
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    try
                    {
                        // Only the first output line is used; readLine gives null when the process
                        // prints nothing.
                        imsi = in.readLine();
                    }
                    finally
                    {
                        // Closing the reader and destroying the process in finally releases both
                        // even when readLine throws.
                        in.close();
                        p.destroy();
                    }
                    // Example: a 10-character subscriber id against a 15-character property keeps
                    // the property, while a 13-character id against a 13-character property keeps
                    // the id, because ties go to it.
                    if(imsi != null)
                    {
                        // prefer the subscriber id unless the runtime value is longer
                        if(subscriberId != null && subscriberId.length() >= imsi.length())
                        {
                            imsi = subscriberId;
                        }
                    }
                    else
                    {
                        imsi = subscriberId;
                    }
                }
                catch(IOException e)
                {
                    LogUtil.logError("Error resolving IMSI using runtime, forgetting that");
                    imsi = subscriberId;
                }
            }
        }

        // Any id beginning with "000", simulated ones included, is reported as null; any other
        // result, even null or short, is returned as is.
        return (imsi != null && imsi.startsWith("000")) ? null : imsi;
    }

    public boolean isValidImsi(String imsi)
    {
        // Only length is checked, with no test of the characters.
        return imsi != null && imsi.length() > 12;
    }
}
