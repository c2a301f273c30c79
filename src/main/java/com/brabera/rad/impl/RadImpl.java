package com.brabera.rad.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brabera.rad.api.Rad;
import com.brabera.rad.api.RadConfigParameters;
import com.brabera.rad.api.RadListener;
import com.brabera.rad.config.DeviceProfile;
import com.brabera.rad.config.DeviceProfileManager;

public class RadImpl implements Rad, MessageSenderListener, AckReceiverListener {
    private static final String LOG_PREFIX = "RadImpl: ";

    private static final short MESSAGE_BARCODE = 0x000B;
    private static final short MESSAGE_EPOINTS_ON_TAP = 0x000E;

    /**
     * In learning mode each profile gets 3 plays before onSendComplete moves on to the next
     * profile.
     */
    private static final int NUM_ATTEMPTS_IN_LEARNING_MODE = 3; // max number of tries when in Learning Mode
    /**
     * If stopBeaming sees more than 10 plays without an ack, the preferred profile is dropped.
     */
    private static final int MAX_ATTEMPTS_FOR_PREFERRED_PROFILE = 10; // max number of tries before clearing preferred device

    private MessageBuilder mMessageBuilder;
    private MessageEncoder mMessageEncoder;
    private ToneEncoder mToneEncoder;

    private MessageSender mMessageSender;
    private AckReceiver mAckReceiver;

    private RadListener mRadListener;

    private short mCurrentMessageType;
    private byte[] mCurrentMessage;  // currently beaming message

    private boolean mIsBeaming;  // true while beaming is in progress
    private DeviceProfile mCurrentDeviceProfile;  // hi/lo scale factors and volume percent
    private boolean mIsLearning; // true while the "learning mode" algorithm is in use
    private Context mContext;

    public RadImpl() {
        mMessageBuilder = new MessageBuilder();
        mMessageEncoder = new MessageEncoder();
        mToneEncoder = new ToneEncoder();
        mMessageSender  = new MessageSender();
        mAckReceiver = new AckReceiver(this);
    }

    @Override
    public boolean initialize(Context app, RadListener radListener) {
        mRadListener = radListener;
        mContext = app;
        mIsLearning = false;

        if (RadConstants.DEBUG) {
            logDeviceInfo();
        }

        // If learning mode enabled, and we have a db value for preferred/best/last used phone/profile,
        // configure to use profile data for the very first attempt.
        if (AudioConfiguration.getInstance().isLearningModeEnabled()) {
            loadPreferredProfile();
        }

        // Because of &&, the ack receiver is not initialized when the sender fails.
        return (mMessageSender.initialize(app) && mAckReceiver.initialize());
    }

    private void logDeviceInfo() {
        Logger.log("Brand/Manufacturer: %s/%s", Build.BRAND, Build.MANUFACTURER);
        Logger.log("Model/Product: %s/%s", Build.MODEL, Build.PRODUCT);
        Logger.log("Android OS version: %s", Build.VERSION.RELEASE);
        Logger.log("RAD Lib version: %s", RadConstants.VERSION);
    }

    private void loadPreferredProfile() {
        // query db for device+profile info. If don't have entry for this device try to determine one
        // by beaming with each profile.

        // Retrieve phone/profile prefs from db for this phone...
        mCurrentDeviceProfile = DeviceProfileManager.getInstance().getPreferredProfile(mContext);
        // With no stored profile, learning starts by rotating through the alternate profiles.
        if (mCurrentDeviceProfile == null) {  // hmm, empty data for this phone
            mIsLearning = true;
            loadAlternateProfile(); // rotate through alternate profile starting with the first one
        } else {
            applyProfile(mCurrentDeviceProfile);  // configure this phone/profile to be used for current beam
        }
     }

    /**
     * These settings go into the shared AudioConfiguration, so they take effect at the next
     * encode.
     */
    private void applyProfile(DeviceProfile profile) {
        AudioConfiguration.getInstance().setHiFreqScaleFactors(profile.getHiFreqValues());
        AudioConfiguration.getInstance().setLoFreqScaleFactors(profile.getLoFreqValues());
        AudioConfiguration.getInstance().setVolumePercent(profile.getVolumePercent());

        if (RadConstants.DEBUG) {
            Logger.log(LOG_PREFIX +" load " + profile);
        }
    }

    @Override
    public void release() {
        if (isBeaming()) {
            stopBeaming();
        }

        mMessageSender.release();  // restore volume
        mAckReceiver.release();    // stop listening for acknowledgement
    }

    @Override
    public boolean startBeaming(int symbology, String data) {
        if (!isBeaming()) {
            boolean ok;
            // Symbology 224 sends a fixed ePoints message, and data is ignored.
            if (symbology == Rad.EPOINTS_ON_TAP) { // ePoints symbology
                mCurrentMessageType = MESSAGE_EPOINTS_ON_TAP;
                mCurrentMessage = mMessageBuilder.buildEpointsMessage();
                ok = sendMessage();
                if (ok) {
                    mAckReceiver.receiveEPointsAck();
                }
            } else {
                mCurrentMessageType = MESSAGE_BARCODE;
                mCurrentMessage = mMessageBuilder.buildBarcodeDataMessage(symbology, data);
                ok = sendMessage();
                if (ok) {
                    mAckReceiver.receiveBarcodeAck();
                }
            }

            // The beaming state is set only after sending and ack listening have both started.
            if (ok) {
                mIsBeaming = true;
            } else {
                return false;
            }
            return true;
        }

        return false;
    }

    private boolean sendMessage() {
        long t = System.currentTimeMillis();
        // ePoints messages are encoded twice per buffer, with one extra repeat. Barcodes are
        // encoded once.
        short[] shortBuffer = mMessageEncoder.encode(mCurrentMessage, (mCurrentMessageType == MESSAGE_EPOINTS_ON_TAP) ? 1 : 0);
        if (RadConstants.DEBUG) {
            Logger.log(LOG_PREFIX + "High res time to encode snd msg: %d\n", (System.currentTimeMillis()-t));
        }

        // Outside learning mode the attempt limit is effectively unbounded, so playback repeats
        // until an ack arrives or beaming is stopped.
        return mMessageSender.sendAudioMessage(
                shortBuffer,
                (mIsLearning) ? NUM_ATTEMPTS_IN_LEARNING_MODE : Integer.MAX_VALUE,
                AudioConfiguration.getInstance().getRetransmitDelayMS(),
                this);
    }

    private void loadAlternateProfile() {
        // QUESTION - do we want to get fancy in our search for a successful profile?
        // what if, by chance, a close but not perfect alternate profile is tried after
        // a known profile failed to work.
        mCurrentDeviceProfile = DeviceProfileManager.getInstance().getNextAlternateDeviceProfile(mCurrentDeviceProfile);
        applyProfile(mCurrentDeviceProfile);
    }

    @Override
    public void stopBeaming() {
        if (isBeaming()) {
            mIsBeaming = false;

            // This branch runs only when no ack arrived, because onAckReceived clears mIsBeaming
            // first.
            int numAttempts = mMessageSender.stop();
            mAckReceiver.stop();

            if (RadConstants.DEBUG) {
                Logger.log(LOG_PREFIX + "numAttempts=%d", numAttempts);
            }

            if (numAttempts > MAX_ATTEMPTS_FOR_PREFERRED_PROFILE) {
                // For whatever reason this one ends up not working so clear it from device preference list
                DeviceProfileManager.getInstance().clearPreferredProfile(mContext);

                if (RadConstants.DEBUG) {
                    Logger.log(LOG_PREFIX + "clear preferred");
                }

                mIsLearning = true;
            }
        }
    }

    @Override
    public boolean isBeaming() {
        return mIsBeaming;
    }

    @Override
    public boolean generateTone(int freq, int delay) {
        long t = System.currentTimeMillis();

        // calculate tone data into main IO audio buffer
        short[] shortBuffer = mToneEncoder.encode(freq, delay);

        if (RadConstants.DEBUG) {
            Logger.log(LOG_PREFIX + "High res time to encode tone: %d\n", (System.currentTimeMillis() - t));
        }

        // One play only. delay is both the tone length and the post-play sleep, so completion
        // comes after the tone has had time to sound.
        return mMessageSender.sendAudioMessage(shortBuffer, 1, delay, null);
    }

    /*  Stuff that deals with sending messages, checking ack and looking for retransmissions.
        Also stuff dealing with Learning Mode and the handling of clearing the
        "preferred device" from settings db if no ack rcv'd.
     */
    @Override
    public void onSendError(int errorCode) {
        Log.e(RadConstants.TAG, LOG_PREFIX + "Error sending message to RAD, code: " + errorCode);
        reportError(100);
    }

    @Override
    public synchronized void onSendComplete() {
        // This runs on the player thread after the attempt limit. It re-encodes with the next
        // profile and starts a new thread.
        if (mIsBeaming) {  // if user has not stopped beaming yet
            if (AudioConfiguration.getInstance().isLearningModeEnabled()) {
                // load alternate device/profile in case we fail and need to keep trying other profiles
                loadAlternateProfile();
            }

            if (!sendMessage()) {  // send error occurred, report it
                reportError(100);
            }
        }
    }

    @Override
    public void onAckReceived(String extendedData) {
        synchronized (this) {
            mIsBeaming = false;
        }
        mMessageSender.stop(); // stop repeating send message...

        // Empty extended data is reported as null.
        reportSuccess((extendedData.length() == 0)? null : extendedData);

        if (mIsLearning) {
            // We have created a new profile that has worked to send a message.
            // So store profile data to db so we will use this profile data for this device for
            // starting scale factors and volume percent (if we beam again).
            DeviceProfileManager.getInstance().setPreferredProfile(mContext, mCurrentDeviceProfile);
            mIsLearning = false;
        }
    }

    @Override
    public void onReceiveError(int errorCode) {
        if (mIsBeaming) {
            // Only error code -1 ends beaming. Other codes are ignored.
            if (errorCode == -1) {
                reportError(100);
                synchronized (this) {
                    mIsBeaming = false;
                }
                mMessageSender.stop();
            }
        }
    }

    private void reportSuccess(String extendedData) {
        mRadListener.onSuccess(extendedData);
    }

    private void reportError(int errorCode) {
        mRadListener.onError(errorCode);
    }

    /*  Stuff that deals with getting and setting config params. As well as versioning info.
     */
    @Override
    public void setConfigParameter(RadConfigParameters radConfig, String value) {
        AudioConfiguration.getInstance().setParameter(radConfig, value);
    }

    @Override
    public String getConfigParameter(RadConfigParameters radConfig) {
        return AudioConfiguration.getInstance().getParameter(radConfig);
    }

    @Override
    public String getVersion() {
        return RadConstants.VERSION;
    }
}
