package com.brabera.rad.api;

import android.content.Context;

/**
 * Access to the RAD library.
 */
public interface Rad {

    /** Data input type: UPC-A **/
    public static final int UPC_A = 0;

    /** Data input type: EAN-8 **/
    public static final int EAN8 = 1;

    /** Data input type: EAN-13 **/
    public static final int EAN13 = 2;

    /** Data input type for EPointsOnTap system **/
    public static final int EPOINTS_ON_TAP = 224;

    /**
     * Return the current version of the RAD library.
     * 
     * @return A string formatted version of the library
     */
    String getVersion();

    /**
     * Initialize the RAD library.
     *
     * @param context the application or activity context
     * @param listener callback handler for the listener interface 
     * @return true if the initialization was successful, false otherwise
     */
    boolean initialize(Context context, RadListener listener);

    /**
     * Releases RAD resources.
     */
    void release();

    /**
     * Generates the specified tone with the specified duration on the speaker
     *
     * @param iHertz the frequency to play in Hz
     * @param iDuration the duration to play in ms
     * @return true if the tone was successfully generated, false otherwise
     */
     boolean generateTone( int iHertz, int iDuration );

    /**
     * Checks whether the library is transmitting data.
     *
     * @return true if the library is currently transmitting and false otherwise
     */
    boolean isBeaming();
    
    /**
     * Start broadcasting data from the phone speaker.
     * 
     * @param iDataInputType {UPC_A, EAN8, EAN13, EPOINTS_ON_TAP}
     * @param sData the UPC/EAN/data to broadcast
     * 
     * @return whether data beaming was able to start
     */
    boolean startBeaming( int iDataInputType, String sData );
 
    /**
     * Stops data broadcasting.
     */
    void stopBeaming();

    /**
     * Get the current value for a given configuration parameter
     *
     * @param iParam the parameter to retrieve.
     *  See the {@link RadConfigParameters} enum for details.
     */
    String getConfigParameter( RadConfigParameters iParam );
    
    /**
     * Sets the value for a given configuration parameter
     *
     * @param iParam the parameter to set.
     *  See the {@link RadConfigParameters} enum for details.
     * @param sValue String value of the parameter to set.
     */
    void setConfigParameter( RadConfigParameters iParam, String sValue );
}
