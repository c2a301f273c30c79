package com.brabera.rad.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Class for playing resulting short array in background.
 */
class MessageSender {
    static final int ONE_SHOT = 0;

    private static final String LOG_PREFIX = "MessageSender: ";

    private int mMinBufferSize;       // Android AudioTrack output min buffer size
    int mOriginalVolume;              // Original phone volume

    private AudioManager audioManager;

    private AudioPlayerThread mAudioPlayerThread; // thread to play beam message sounds in background

    boolean initialize(Context context) {
        // determine minimum buffer size for the AudioTrack output
        mMinBufferSize = AudioTrack.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // save original volume so it can be restored on release
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The voice-call stream volume is saved here because setVolume overwrites it on every send
        // and release() puts it back.
        mOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        return true;
    }

    /**
     * Returns false without starting playback if writing the samples fails. Otherwise playback
     * runs on a new thread and the method returns immediately.
     */
    boolean sendAudioMessage(short[] message, int maxAttempts, int retransmitDelayMS, MessageSenderListener listener) {
        // determine buffer size to use to send audio message
        // short = 2 bytes, need to convert
        int bufSize = Math.max(mMinBufferSize, message.length*2);

        long msStartTime = System.currentTimeMillis();

        // create static AudioTrack (write must finish before we start play)
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize,
                AudioTrack.MODE_STATIC);

        // This changes the system voice-call volume, not the track volume, and the volume bar is
        // shown to the user.
        setVolume();

        // write data out
        int status = audioTrack.write(message, 0, message.length);
        // A partial write is treated as failure, because a static track replays exactly what was
        // written.
        if (status != message.length) {
            Log.e(RadConstants.TAG, LOG_PREFIX + "Could not write data. Code: " + status);
            audioTrack.release();
            release();
            return false;
        }

        // fire up play the audio message in the background
        mAudioPlayerThread = new AudioPlayerThread(audioTrack, maxAttempts, retransmitDelayMS, listener);
        mAudioPlayerThread.setPriority(Thread.MAX_PRIORITY);
        mAudioPlayerThread.start();
        return true;
    }

    private void setVolume() {
        // set volume to the configured percentage of the maximum volume
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Integer division truncates. For example, a maximum of 7 at 50% gives a volume of 3.
        int desiredVolume = (maxVolume * AudioConfiguration.getInstance().getVolumePercent())/100;

        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, desiredVolume, AudioManager.FLAG_SHOW_UI);
    }

    protected void release() {
        // Restores the volume saved in initialize(), this time without showing the volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mOriginalVolume, 0);
    }

    protected int stop() {
        // This only sets the flag. The thread ends at its next check. The return value is the
        // number of attempts counted so far.
        return mAudioPlayerThread.stopPlayback();
    }
    
    // Use thread to play audio from AudioTrack in background
    class AudioPlayerThread extends Thread {
        private static final String LOG_PREFIX = "AudioPlayerThread: ";

        private int mMaxAttempts;        // maximum transmits (until stopped)
        private int mNumAttempts;        // number of attempts (to play message) so far
        private volatile boolean mTerminated;     // flag to stop player from playing audio message again
        private int mRetransmitDelayMS;  // inter-message delay
        private AudioTrack mAudioTrack;  // track holding the message samples
        private MessageSenderListener mListener; // callback to report progress

        AudioPlayerThread(AudioTrack audioTrack, int maxAttempts, int retransmitDelayMS, MessageSenderListener listener) {
            this.mMaxAttempts = maxAttempts;
            this.mRetransmitDelayMS = retransmitDelayMS;
            this.mListener= listener;

            mTerminated = false;  // flag to stop player from playing audio message again
            mNumAttempts = 0; // number of attempts (to play message) so far

            mAudioTrack = audioTrack;
        }

        @Override
        public void run() {
            // loop repeating until terminated or the maximum number of attempts is reached
            while (!mTerminated) {
                // play message once
                long msStartTime = System.currentTimeMillis();
                // play() starts playback and returns, so playDurationMS measures the call itself,
                // not the audio. Spacing between plays comes from the retransmit delay.
                mAudioTrack.play();
                long msCurrTime = System.currentTimeMillis();
                int playDurationMS = (int) (msCurrTime - msStartTime);

                if (RadConstants.DEBUG) {
                    Logger.log(LOG_PREFIX + "Duration: %d\n", playDurationMS);
                }

                if (mTerminated) {
                    break; // if user event has set terminate, break from play-loop
                }

                if (mRetransmitDelayMS > 0) {
                    if (!Utils.delay(mRetransmitDelayMS)) {
                        Logger.log(LOG_PREFIX + "Delay exception");
                    }
                }

                // The listener is told only when the attempt limit is reached. If playback is
                // terminated instead, no callback is made. With Integer.MAX_VALUE this effectively
                // never happens.
                if (++mNumAttempts == mMaxAttempts) {
                    // max attempts complete, break from play-loop
                    if (mListener != null) {  // notify listener (if set) send of message complete
                        mListener.onSendComplete();
                    }
                    break;
                }

                msStartTime = System.currentTimeMillis();  // restart start time for next play
                // The track is stopped before reloadStaticData, which rewinds the static buffer
                // for the next play.
                if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    mAudioTrack.stop();  // stop playing before attempting a reset and re-write
                }

                // we are doing repeat play from static buffer, just-in-time reset position and re-write data
                int status = mAudioTrack.reloadStaticData();
                // Any nonzero status ends playback and is reported as WRITE_ERROR.
                if (status != 0) {
                    Log.e(RadConstants.TAG, LOG_PREFIX + "Reload write data error: " + status);

                    if (mListener != null) {  // notify listener (if set) of send write error (cannot continue)
                        mListener.onSendError(MessageSenderListener.WRITE_ERROR);
                    }
                    break;
                }
            }

            // Every exit from the loop reaches this release.
            mAudioTrack.release();  // free up native resources associated with AudioTrack
        }

        int stopPlayback() {
            mTerminated = true;
            return mNumAttempts;
        }
    }
}
