// Stand-in for the Nearby SDK (com.huawei.nearbysdk): one end of a channel, a pair of in-memory streams.
// Like a Bluetooth socket, a read on a channel that either end closed fails with an IOException;
// an end that only shuts its output down gives the other end the end of the stream (-1).
package com.huawei.nearbysdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class NearbySocket {
    private final Pipe mIn;
    private final Pipe mOut;
    private final NearbyDevice mRemote;
    private final int mChannel;

    private NearbySocket(Pipe in, Pipe out, NearbyDevice remote, int channel) {
        mIn = in;
        mOut = out;
        mRemote = remote;
        mChannel = channel;
    }

    /**
     * Makes the two ends of a channel: [0] is the end whose remote is the given device, [1] the other.
     */
    static NearbySocket[] pair(NearbyDevice remoteOfFirst, NearbyDevice remoteOfSecond, int channel) {
        Pipe one = new Pipe();
        Pipe two = new Pipe();
        return new NearbySocket[] {new NearbySocket(one, two, remoteOfFirst, channel),
            new NearbySocket(two, one, remoteOfSecond, channel)};
    }

    public InputStream getInputStream() {
        return mIn.mInput;
    }

    public OutputStream getOutputStream() {
        return mOut.mOutput;
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return mRemote;
    }

    public int getChannel() {
        return mChannel;
    }

    public void close() {
        mIn.close();
        mOut.close();
    }

    /**
     * Ends what this end sends: the other end reads the rest and then the end of the stream.
     */
    public void shutdownOutput() {
        mOut.end();
    }

    private static final class Pipe {
        private byte[] mData = new byte[0];
        private boolean mClosed;
        private boolean mEnded;

        private final InputStream mInput = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return take(buffer, offset, length);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        private final OutputStream mOutput = new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                put(buffer, offset, length);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        private synchronized int take(byte[] buffer, int offset, int length) throws IOException {
            while (mData.length == 0 && !mClosed && !mEnded) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("read interrupted");
                }
            }
            if (mData.length == 0 && mClosed) {
                throw new IOException("channel closed");
            }
            if (mData.length == 0) {
                return -1;
            }
            int count = Math.min(length, mData.length);
            System.arraycopy(mData, 0, buffer, offset, count);
            byte[] rest = new byte[mData.length - count];
            System.arraycopy(mData, count, rest, 0, rest.length);
            mData = rest;
            return count;
        }

        private synchronized void put(byte[] buffer, int offset, int length) throws IOException {
            if (mClosed) {
                throw new IOException("channel closed");
            }
            byte[] joined = new byte[mData.length + length];
            System.arraycopy(mData, 0, joined, 0, mData.length);
            System.arraycopy(buffer, offset, joined, mData.length, length);
            mData = joined;
            notifyAll();
        }

        private synchronized void close() {
            mClosed = true;
            notifyAll();
        }

        private synchronized void end() {
            mEnded = true;
            notifyAll();
        }
    }
}
