package com.brabera.rad;

import com.brabera.rad.api.Rad;
import com.brabera.rad.impl.RadImpl;

/**
 * Provides access to the shared {@link Rad} instance.
 */
public class RadManager {

    /**
     * The implementation of the RAD interface.
     */
    private static Rad mInstance = null;

    /**
     * Get the singleton instance of the Radio interface
     *
     * @return Singleton instance of the {@link Rad} interface
     */
    public static Rad getInstance()
    {
        // If the instance has not yet been created, create it
        if (mInstance == null)
        {
            // Created on first call. The check is unsynchronized, so a single instance is
            // guaranteed only when calls come from one thread.
            mInstance = new RadImpl();
        }
        
        // return the singleton instance
        return mInstance;
    }
}
