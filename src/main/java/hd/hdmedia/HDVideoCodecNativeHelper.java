/*
 * Links Java to the native video codecs. newCodecProcess stores a callback under a stream ID and
 * creates a native encoder or decoder with that ID, and pushData hands it frames. The
 * native...DataCallback methods look the ID up and forward the output, so output for an ID with no
 * callback is dropped; delCodecProcess removes both.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/*
 * 视频编解码
 * */
class HDVideoCodecNativeHelper {

    public enum HDVideoCodecType {
        HD_VIDEO_CODEC_TYPE_ENCODE,
        HD_VIDEO_CODEC_TYPE_DECODE,
    }

    public interface videoCodecNativeCallback {
        void videoNativeEncodeCallback(byte[] data, long time, boolean iframe, String streamId);

        void videoNativeDecodeCallback(byte[] data, long time, String streamId);
    }

    private Map<String, videoCodecNativeCallback> _callbackMap;

    private static HDVideoCodecNativeHelper _videoCodecHelper = new HDVideoCodecNativeHelper();

    private HDVideoCodecNativeHelper() {
        // The libraries must load before initCodec or any other native method is called. Since the
        // instance is built during class initialization, a missing library fails the first use of
        // this class.
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        this.initCodec();
        _callbackMap = new HashMap<>();
    }

    public static HDVideoCodecNativeHelper getInstance() {
        synchronized (HDVideoCodecNativeHelper.class) {
            if (_videoCodecHelper == null) {
                _videoCodecHelper = new HDVideoCodecNativeHelper();
            }
        }
        return _videoCodecHelper;
    }

    /**
     * As for audio, the callback is stored before the native codec is created. Frames are planar
     * YUV 4:2:0 of width x height, into the encoder and out of the decoder.
     */
    public void newCodecProcess(HDVideoCodecType codecType, int width, int height, String streamID, int bitRate, videoCodecNativeCallback callback) {
        // A second call with the same ID replaces the earlier callback.
        _callbackMap.put(streamID, callback);
        switch (codecType) {
            case HD_VIDEO_CODEC_TYPE_ENCODE:
            {
                Log.d("wz-codec", "new video encode, tag is " + streamID);
                this.initEncode(streamID, width, height, bitRate);
                break;
            }
            case HD_VIDEO_CODEC_TYPE_DECODE:
            {
                Log.d("wz-codec", "new video decode, tag is " + streamID);
                // The decoder takes no bit rate; the bitRate argument is used only for encoding.
                this.initDecode(streamID, width, height);
                break;
            }
        }
    }

    public void delCodecProcess(String streamID) {
        // The native codec is deleted before its callback is removed, so output produced while it
        // is deleted can still be delivered.
        this.deleteCodec(streamID);
        _callbackMap.remove(streamID);
    }

    public void pushData(byte[] data, long time, String streamID) {
        // The public argument order (data, time, ID) maps onto the native order (ID, data, time).
        this.pushData(streamID, data, time);
    }

    /**
     * Data for an unknown or removed stream ID is dropped.
     */
    public void nativeEncodeDataCallback(byte[] data, long time, boolean iframe, String streamID) {
        if (_callbackMap.containsKey(streamID)) {
            _callbackMap.get(streamID).videoNativeEncodeCallback(data, time, iframe, streamID);
        }
    }

    public void nativeDecodeDataCallback(byte[] data, long time, String streamID) {
        if (_callbackMap.containsKey(streamID)) {
            _callbackMap.get(streamID).videoNativeDecodeCallback(data, time, streamID);
        }
    }

    /*创建 编码或解码器*/
    private native void initEncode(String streamID, int width, int height, int bitRate);
    private native void initDecode(String streamID, int width, int height);
    private native void deleteCodec(String streamID);
    private native void pushData(String streamID, byte[] data, long time);
    private native void initCodec();
}
