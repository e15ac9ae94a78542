/*
 * Wraps a native writer in Java: each interface method forwards to a private native method,
 * passing the handle kept in mWriter. The constructor creates the handle. The track and output
 * setup methods recreate it when it is 0, and close destroys it and resets it to 0. open and write
 * fail when no handle exists, so after close they fail until a setup method makes a new one. State
 * changes reach the caller through notify, which forwards to the callback set by setCallback.
 */
package com.pi.piwriterproxy;

import android.util.Log;

public class PiWriterProxy implements IWriterProxy{
    final String TAG="PiWriterProxy";
    private native long create();
    private native int destroy(long writer);
    private native int addVideoTrackInfo(long writer, int streamID, String codecID, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLength);
    private native int addAudioTrackInfo(long writer, int streamID, String codecID, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLength);
    private native int addOutput(long writer, String outputType, String url, int timeoutMillSec);

    private native int addOutputWithAuth(long writer, String outputType, String url, int timeoutMillSec, String user, String password);

    private native int addOutputFile(long writer, String outputType, String url, int blockDuration);

    private native int setOutputPath(long writer, String path);

    private native int open(long writer);


    private native int write(long writer, int packetType, int streamID, byte[] data, int dataLength, long pts, boolean isKeyFrame);

    private native int getSendSpeed(long writer);

    private native int getInInQueueSpeed(long writer);
    private native int close(long writer);



    /**
     * Native writer handle; 0 means none exists, and every native call in this class receives this
     * value.
     */
    private long mWriter=0;

    public PiWriterProxy(){
        mWriter = create();
    }

    static {
        // Runs once when the class loads, so the native methods are bound before the constructor
        // calls create.
        System.loadLibrary("PiWriter");
    }


    IWriterStateCallback mCallback=null;
    /**
     * Drops the state and message when no callback is set; otherwise passes them through
     * unchanged.
     */
    public void notify(int state, String msg) {
        if(mCallback != null) {
            mCallback.callback(state, msg);
        }
    }
    @Override
    public void setCallback(IWriterStateCallback callback) {
        mCallback=callback;
    }



    @Override
    public int addVideoTrackInfo(int streamID,
                                 String codecID,
                                 int width,
                                 int height,
                                 int fps,
                                 int bitrate,
                                 byte[] extradata,
                                 int extradataLength) {
        // Recreates the native writer if close has reset the handle, so setup works again after
        // close; the other add methods open with the same check.
        if(0 == mWriter) {
            mWriter = create();
        }
        return addVideoTrackInfo( mWriter, streamID, codecID, width , height , fps , bitrate, extradata, extradataLength);
    }
    @Override
    public int addAudioTrackInfo(int streamID,
                                 String codecID,
                                 int samplerate,
                                 int channels,
                                 int bitsPerSample,
                                 int bitrate,
                                 byte[] extradata,
                                 int extradataLength) {
        if(0 == mWriter) {
            mWriter = create();
        }
        return addAudioTrackInfo( mWriter, streamID,  codecID, samplerate, channels, bitsPerSample, bitrate, extradata, extradataLength);
    }

    @Override
    public int addOutput(String outputType, String url, int timeoutMillSec) {
        if(0 == mWriter) {
            mWriter = create();
        }
        Log.i(TAG, "outputType=" + outputType + ", url=" + url);
        return addOutput( mWriter, outputType, url, timeoutMillSec);
    }

    @Override
    public int addOutputWithAuth(String outputType, String url, int timeoutMillSec, String user, String password) {
        if(0 == mWriter) {
            mWriter = create();
        }
        // The password goes to the native call but is left out of the log line.
        Log.i(TAG, "outputType=" + outputType + ", url=" + url + ", user=" + user);
        return addOutputWithAuth(mWriter,  outputType, url, timeoutMillSec, user, password);
    }

    @Override
    public int addOutputFile(String outputType, String url, int blockDuration) {
        if(0 == mWriter) {
            mWriter = create();
        }
        Log.i(TAG, "outputType=" + outputType + ", url=" + url);
        return addOutputFile(mWriter, outputType, url, blockDuration);
    }

    @Override
    public int setOutputPath(String path){
        return setOutputPath(mWriter , path);
    }
    @Override
    public int open() {
        // Without a handle, returns the nonzero code -10008 instead of calling native code; write
        // does the same.
        if(0 == mWriter) {
            return -10008;
        }
        return open(mWriter);
    }

    @Override
    public int write(int packetType, int streamID, byte[] data, int dataLength, long pts, boolean isKeyFrame) {
        if(0 == mWriter) {
            return -10008;
        }
        return write(mWriter, packetType, streamID, data, dataLength, pts, isKeyFrame);
    }

    @Override
    public int close() {
        if(0 == mWriter) {
            return 0;
        }
        // The result of the native close is ignored and destroy always follows, so this method
        // returns 0 whether or not the close succeeded. Resetting mWriter keeps later calls from
        // receiving the freed handle, and a second close returns 0 at once.
        close(mWriter);
        destroy(mWriter);
        mWriter=0;
        return 0;
    }

    @Override
    public int getSendSpeed()
    {
        return getSendSpeed(mWriter);
    }

    @Override
    public int getInInQueueSpeed()
    {
        return getInInQueueSpeed(mWriter);
    }
}
