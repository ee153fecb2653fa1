/*
 * Stand-in for the VXG player SDK's MediaPlayerConfig (veg.mediaplayer.sdk, a closed SDK): the
 * settings MediaTest passes to MediaPlayer.Open. The stand-in player uses the connection URL and
 * the data receive timeout; the other values are only kept.
 */
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {

    private String connectionUrl = "";
    private int connectionNetworkProtocol;
    private int decoderLatency;
    private int connectionBufferingTime;
    private int connectionDetectionTime;
    private int decodingType;
    private int rendererType;
    private int synchroEnable;
    private int synchroNeedDropVideoFrames;
    private int enableColorVideo;
    private int enableAspectRatio;
    private int dataReceiveTimeout;
    private int numberOfCPUCores;
    private String recordPath = "";
    private int recordFlags;
    private int recordSplitTime;
    private int recordSplitSize;

    public void setConnectionUrl(String connectionUrl) { this.connectionUrl = connectionUrl; }

    public String getConnectionUrl() { return connectionUrl; }

    public void setConnectionNetworkProtocol(int value) { connectionNetworkProtocol = value; }

    public void setDecoderLatency(int value) { decoderLatency = value; }

    public void setConnectionBufferingTime(int value) { connectionBufferingTime = value; }

    public void setConnectionDetectionTime(int value) { connectionDetectionTime = value; }

    public void setDecodingType(int value) { decodingType = value; }

    public void setRendererType(int value) { rendererType = value; }

    public void setSynchroEnable(int value) { synchroEnable = value; }

    public void setSynchroNeedDropVideoFrames(int value) { synchroNeedDropVideoFrames = value; }

    public void setEnableColorVideo(int value) { enableColorVideo = value; }

    public void setEnableAspectRatio(int value) { enableAspectRatio = value; }

    public void setDataReceiveTimeout(int value) { dataReceiveTimeout = value; }

    int getDataReceiveTimeout() { return dataReceiveTimeout; }

    public void setNumberOfCPUCores(int value) { numberOfCPUCores = value; }

    public void setRecordPath(String value) { recordPath = value; }

    public void setRecordFlags(int value) { recordFlags = value; }

    public int getRecordFlags() { return recordFlags; }

    public void setRecordSplitTime(int value) { recordSplitTime = value; }

    public void setRecordSplitSize(int value) { recordSplitSize = value; }
}
