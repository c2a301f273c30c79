/*
 * Collects debug text lines and raw microphone samples in memory and writes them to external
 * storage on request. Every method that touches the buffers is synchronized on the Logger class,
 * including the background thread started by save(). That thread writes a .txt and a .pcm file
 * under a RAD folder, named after the current date, then clears both buffers for the next session.
 */
package com.brabera.rad.impl;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

class Logger {
    /**
     * 60 × 44100 = 2,646,000 bytes, enough for 1,323,000 16-bit samples, or 30 seconds at 44100
     * Hz.
     */
    private static final int PCM_REC_BUFSIZE = 60 * AudioConfiguration.SAMPLE_RATE_HZ * 1;

    private static final int MAX_LINES = 8192;
    private static final String APPFOLDER = "RAD";
    private static final String BUFFER_WRAPPED = "Warning: log buffer wrapped";

    private static String filename_wo_ext;
    private static String[] textLogBuffer = new String[MAX_LINES];
    private static ByteBuffer pcmRecordingBuffer = ByteBuffer.allocate(PCM_REC_BUFSIZE);
    private static int textLogBufferIndex;

    static {
        init();
    }

    /**
     * Resets both buffers and picks a new base file name from the current date, so each save
     * writes to new files.
     */
    static synchronized void init() {
        textLogBufferIndex = 0;
        pcmRecordingBuffer.clear();
        filename_wo_ext =
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                        APPFOLDER + File.separator + new Date().toString();
    }

    static synchronized void log(String s) {
        Log.d("RAD", s);
        // When the index reaches 8192, slot 0 is replaced with a wrap warning and writing resumes
        // at slot 1. save writes only up to the index, so after 8193 lines the file holds the
        // warning and the last line.
        textLogBuffer[textLogBufferIndex++] = new String(System.currentTimeMillis() + ":" + s);
        if (textLogBufferIndex == MAX_LINES) {
            textLogBuffer[0] = BUFFER_WRAPPED;
            textLogBufferIndex = 1;
        }
    }

    static void log(String format, Object... args) {
        String logLine = String.format(format, args);
        log(logLine);
    }

    static synchronized void logPcmData(short samples[]) {
        // Each sample takes two bytes. A frame that doesn't fully fit is dropped whole rather than
        // split.
        if (pcmRecordingBuffer.remaining() >= 2 * samples.length) {
            for (short s : samples) {
                // putShort writes big-endian by default, so the .pcm file holds big-endian 16-bit
                // samples.
                pcmRecordingBuffer.putShort(s);
            }
        }
    }

    static void save() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the class lock for the whole write, so logging from other threads waits
                // and the buffers can't change mid-write. The nested log() call re-enters the same
                // lock.
                synchronized (Logger.class) {
                if (createAppDirIfNotExist()) {
                    if (pcmRecordingBuffer.position() > 0) {
                        // Logged before the text file is written, so the sample count appears in
                        // it.
                        log("%d PCM samples captured", pcmRecordingBuffer.position() / 2);
                    }

                    /*
                     * write verbose log file
                     */
                    if (textLogBufferIndex > 0) {
                        try {
                            PrintWriter out = new PrintWriter(new FileOutputStream(filename_wo_ext + ".txt"));
                            for (int i = 0; i < textLogBufferIndex; i++) {
                                out.print(textLogBuffer[i]);
                                out.println();
                            }
                            out.close();
                        } catch (Exception e) {
                            Log.e("RAD", "Logger: Error writing log file: " + e.getMessage());
                        }
                    }

                    /*
                     * write PCM file
                     */
                    if (pcmRecordingBuffer.position() > 0) {
                        try {
                            // Switches the buffer from writing to reading so the channel writes
                            // from 0 up to the old position.
                            pcmRecordingBuffer.flip();
                            FileOutputStream os = new FileOutputStream(filename_wo_ext + ".pcm");
                            try {
                                FileChannel out = os.getChannel();
                                out.write(pcmRecordingBuffer);
                            } finally {
                                os.close();
                            }
                        } catch (Exception e) {
                            Log.e("RAD", "Logger: Error writing log file: " + e.getMessage());
                        }
                    }

                    // Runs after both writes even if either one failed, since exceptions are
                    // caught above. When the directory can't be created, the buffers are kept
                    // instead.
                    init();
                } else {
                    Log.e("RAD", "Logger could not create directory!");
                }
                }
            }
        }).start();

    }

    private static boolean createAppDirIfNotExist() {

        String path = Environment.getExternalStorageDirectory() + "/" + APPFOLDER;
        File dir = new File(path);

        // True when the folder already exists or mkdirs succeeds.
        return (dir.exists()) ? true : dir.mkdirs();
    }

}
