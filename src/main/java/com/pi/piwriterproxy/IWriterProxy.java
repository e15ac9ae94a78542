package com.pi.piwriterproxy;

/**
 * Every int method returns 0 on success and any other value on error. write() takes
 * PACKET_TYPE_VIDEO or PACKET_TYPE_AUDIO as packetType, and outputType takes one of the
 * OUTPUT_TYPE_* strings. In PiWriterProxy, the add methods create the native writer when none
 * exists, while open() and write() return -10008 without one. So track info and outputs are added
 * before open(), and after close() an add call is needed before open() works again.
 */
public interface IWriterProxy {
    /**
     * 视频包
     */
    int PACKET_TYPE_VIDEO = 1;
    /**
     * 音频包
     */
    int PACKET_TYPE_AUDIO = 2;

    /**
     * OUTPUT_TYPE_RTMP
     */
    String OUTPUT_TYPE_RTMP = "pi_output_type_rtmp";

    /**
     * OUTPUT_TYPE_RTSP
     */
    String OUTPUT_TYPE_RTSP = "pi_output_type_rtsp";

    /**
     * OUTPUT_TYPE_TCP
     */
    String OUTPUT_TYPE_TCP = "pi_output_type_tcp";

    /**
     * OUTPUT_TYPE_MP4
     */
    String OUTPUT_TYPE_MP4 = "pi_output_type_mp4";
    /**
     * OUTPUT_TYPE_RTP
     */
    String OUTPUT_TYPE_RTP = "pi_output_type_rtp";
    /**
     * OUTPUT_TYPE_SRT
     */
    String OUTPUT_TYPE_SRT = "pi_output_type_srt";

    /**
     * 设置 Writer State callback
     * @param callback
     */
    void setCallback(IWriterStateCallback callback);

    /**
     * 加入视频头信息
     * @param streamID streamID
     * @param codecID codecID
     * @param width width
     * @param height height
     * @param fps fps
     * @param bitrate bitrate
     * @param extradata extradata
     * @param extradataLength extradataLength
     * @return 0:success other:error
     */
    int addVideoTrackInfo(int streamID, String codecID, int width, int height, int fps, int bitrate, byte[] extradata, int extradataLength);
    /**
     * 加入音频头信息
     * @param streamID streamID
     * @param codecID codecID
     * @param samplerate samplerate
     * @param channels channels
     * @param bitsPerSample bitsPerSample
     * @param bitrate bitrate
     * @param extradata extradata
     * @param extradataLength extradataLength
     * @return 0:success other:error
     */
    int addAudioTrackInfo(int streamID, String codecID, int samplerate, int channels, int bitsPerSample, int bitrate, byte[] extradata, int extradataLength);

    /**
     * 添加视频输出
     * @param outputType OUTPUT_TYPE_TCP OUTPUT_TYPE_RTMP OUTPUT_TYPE_RTSP
     * @param url url
     * @param timeoutMillSec timeoutMillSec
     * @return 0:success other:error
     */
    int addOutput(String outputType, String url, int timeoutMillSec);
    /**
     *  添加视频输出
     * @param outputType OUTPUT_TYPE_RTMP
     * @param url url
     * @param timeoutMillSec timeoutMillSec
     * @param user user
     * @param password password
     * @return 0:success other:error
     */
    int addOutputWithAuth(String outputType, String url, int timeoutMillSec, String user, String password);

    /**
     * 添加输出
     * @param outputType outputType
     * @param url url
     * @param blockDuration blockDuration
     * @return 0:success other:error
     */
    int addOutputFile(String outputType, String url, int blockDuration);

    /**
     * 设置输出文件目录
     * @param path path
     * @return 0:success other:error
     */
    int setOutputPath(String path);

    /**
     * 打开视频录制
     * @return 0:success other:error
     */
    int open();

    /**
     * 视频数据写入
     * @param packetType PACKET_TYPE_VIDEO PACKET_TYPE_AUDIO
     * @param streamID streamID
     * @param data data
     * @param dataLength dataLength
     * @param pts pts
     * @param isKeyFrame isKeyFrame
     * @return 0:success other:error
     */
    int write(int packetType, int streamID, byte[] data, int dataLength, long pts, boolean isKeyFrame);

    /**
     * 取得发送速率
     * @return 发送速率
     */
    int getSendSpeed();

    /**
     * 取得输入速率
     * @return 取得输入速率
     */
    int getInInQueueSpeed();

    /**
     *视频关闭
     * @return 0:success other:error
     */
    int close();

}
