/*
 * Listens on the microphone for an acknowledgement tone and reports it through
 * AckReceiverListener. initialize() opens a mono 16-bit AudioRecord, turns off the platform's
 * gain, echo and noise effects, and starts a background thread that reads 128-sample frames for as
 * long as the receiver lives. receiveBarcodeAck() or receiveEPointsAck() picks a decoder, resets
 * it and switches the shared volatile state to PROCESS_FRAMES. Only then are frames handed to that
 * decoder. A decoded result or a short read sends one callback and drops the state back to NULL,
 * so each receive call yields at most one callback. release() ends the thread's loop and frees the
 * recorder and effects.
 */
package com.brabera.rad.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

class AckReceiver {
    /**
     * Equals the barcode decoder's Goertzel frame size, so each read yields exactly one analysis
     * frame.
     */
    private static final int READ_FRAME_SZ_SAMPLES = BarcodeAckDecoder.DECODE_FRAME_SZ_SAMPLES;

    private AckReceiverListener mListener;
    private AudioRecord mAudioRecord = null;

    private AckDecoder mBarcodeAckDecoder;
    private AckDecoder mEPointsAckDecoder;
    private AckDecoder mCurrentAckDecoder;

    /**
     * Written by the caller's thread and read by the recorder thread; volatile so the loop sees
     * each change without locking.
     */
    private volatile RecorderState mRecorderState;

    private AutomaticGainControl mGainControl = null;
    private AcousticEchoCanceler mEchoCanceler = null;
    private NoiseSuppressor mNoiseSuppressor = null;

    private enum RecorderState {
        NULL,
        PROCESS_FRAMES,
        TERMINATED,
    }

    AckReceiver(AckReceiverListener listener) {
        mListener = listener;
    }

    boolean initialize() {
        boolean ok = true;

        int minBufSize = AudioRecord.getMinBufferSize(
                AudioConfiguration.SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize returns a negative error code on failure, so this also guarantees a
        // positive size of at least 256 bytes.
        minBufSize = Math.max(minBufSize, 256);

        mAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AudioConfiguration.SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufSize);

        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            ok = false;
        }
        else {
            disableAudioEffects();

            Thread t = new AudioRecorderThread();
            // Set before the thread starts, so the thread reads and discards frames until a
            // receive call and never touches the decoders created just below.
            mRecorderState = RecorderState.NULL;
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
            mBarcodeAckDecoder = new BarcodeAckDecoder();
            mEPointsAckDecoder = new EPointsAckDecoder();
        }

        return ok;
    }

    private void disableAudioEffects() {
        if (AutomaticGainControl.isAvailable()) {
            (mGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId())).setEnabled(false);
        }
        if (AcousticEchoCanceler.isAvailable()) {
            (mEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId())).setEnabled(false);
        }
        if (NoiseSuppressor.isAvailable()) {
            (mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId())).setEnabled(false);
        }
    }

    void receiveBarcodeAck() {
        mCurrentAckDecoder = mBarcodeAckDecoder;
        receive();
    }

    void receiveEPointsAck() {
        mCurrentAckDecoder = mEPointsAckDecoder;
        receive();
    }

    private void receive() {
        // The decoder is reset before the volatile write. The recorder thread reads mRecorderState
        // before it uses mCurrentAckDecoder, so it sees both the chosen decoder and its reset
        // state. This requires a successful initialize(), which creates the decoders.
        mCurrentAckDecoder.initialize();
        mRecorderState = RecorderState.PROCESS_FRAMES;
    }

    void stop() {
        // The thread keeps recording but discards frames; a later receive call resumes decoding.
        mRecorderState = RecorderState.NULL;
    }

    void release() {
        // Set first so the recorder loop exits after its current read instead of passing more
        // frames to a decoder.
        mRecorderState = RecorderState.TERMINATED;
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            mAudioRecord.stop();
        }
        if (mGainControl != null) { mGainControl.release(); }
        if (mEchoCanceler != null) { mEchoCanceler.release(); }
        if (mNoiseSuppressor != null) { mNoiseSuppressor.release(); }
        mAudioRecord.release();
        mAudioRecord = null;
    }

    class AudioRecorderThread extends Thread {
        short mBuffer[] = new short[READ_FRAME_SZ_SAMPLES];
        // The recorder this thread was started with; release() or a later initialize() can't swap it.
        private final AudioRecord audioRecord = mAudioRecord;

        public void run() {
            long ms = System.currentTimeMillis();
            audioRecord.startRecording();

            while (mRecorderState != RecorderState.TERMINATED) {

                // read(short[]...) returns a count of samples, or a negative error code, so any
                // value other than 128 ends the receive with READ_ERROR.
                int bytesRead = audioRecord.read(mBuffer, 0, READ_FRAME_SZ_SAMPLES);

                // Checked again after the blocking read, so a release during that read doesn't
                // lead to a callback.
                if (mRecorderState == RecorderState.TERMINATED) break;

                if (mRecorderState == RecorderState.PROCESS_FRAMES) {
                    if (bytesRead != READ_FRAME_SZ_SAMPLES) {
                        // Listener callbacks run on this recorder thread, not on the thread that
                        // called receive.
                        mListener.onReceiveError(AckReceiverListener.READ_ERROR);
                        mRecorderState = RecorderState.NULL;
                    }
                    else {
                        String result = mCurrentAckDecoder.decode(mBuffer);
                        if (result != null) {
                            mListener.onAckReceived(result);
                            mRecorderState = RecorderState.NULL;
                        }
                    }
                }
            }
        }
    }

    interface AckDecoder {
        void initialize();
        String decode(short samples[]);
    }

}
