/*
 * Stand-in for the AAC decoder library's stream player, which no registry serves; written from
 * its callers in MediaService. It decodes and plays nothing: playAsync opens the stream on its own
 * thread and reports playerStarted, or playerException when the stream cannot be opened; stop()
 * closes it. The app uses this player only below API 23.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MultiPlayer {

    private final PlayerCallback mCallback;

    private InputStream mStream;

    private boolean mStopped;

    public MultiPlayer(PlayerCallback callback) {
        mCallback = callback;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream stream = new URL(url).openStream();
                    synchronized (MultiPlayer.this) {
                        if (mStopped) {
                            stream.close();
                            return;
                        }
                        mStream = stream;
                    }
                    mCallback.playerStarted();
                } catch (Throwable t) {
                    mCallback.playerException(t);
                }
            }
        }).start();
    }

    public synchronized void stop() {
        mStopped = true;
        try {
            if (mStream != null) {
                mStream.close();
            }
        } catch (IOException e) {
        }
    }
}
