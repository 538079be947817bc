/*
 * Bridges audio encoding and decoding to native code, keyed by stream ID. The constructor loads
 * the three native libraries and initializes the codec. newCodecProcess stores a per-stream
 * callback and creates a native encoder or decoder, and pushData feeds that stream. Results come
 * back through the two native*DataCallback methods, which look up the callback by the same stream
 * ID. A stream's results reach Java only between its newCodecProcess and delCodecProcess calls.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/*
* 语音编解码
* */
class HDAudioCodecNativeHelper {

    public enum HDAudioCodecType {
        HD_AUDIO_CODEC_TYPE_ENCODE,
        HD_AUDIO_CODEC_TYPE_DECODE,
    }

    public interface audioCodecNativeCallback {
        void audioNativeEncodeCallback(byte[] data, long time, String streamId);

        void audioNativeDecodeCallback(byte[] data, long time, String streamId);
    }

    /**
     * Callbacks keyed by stream ID; a second newCodecProcess with the same ID replaces the earlier
     * callback.
     */
    private Map<String, audioCodecNativeCallback> _callbackMap;

    private static HDAudioCodecNativeHelper _audioCodecHelper = new HDAudioCodecNativeHelper();

    /**
     * The libraries are loaded before initCodec so the native methods can be bound; the callback
     * map is created after that call.
     */
    private HDAudioCodecNativeHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        this.initCodec();
        _callbackMap = new HashMap<>();
    }

    public static HDAudioCodecNativeHelper getInstance() {
        synchronized (HDAudioCodecNativeHelper.class) {
            if (_audioCodecHelper == null) {
                _audioCodecHelper = new HDAudioCodecNativeHelper();
            }
        }
        return _audioCodecHelper;
    }

    public void newCodecProcess(HDAudioCodecType codecType, int sampleRate, String streamID, String roomId, int audioBitRate, audioCodecNativeCallback callback, int videoBitRate,int packetSize) {
        // The callback is stored before the switch, so it is already in the map when the native
        // codec is created.
        _callbackMap.put(streamID, callback);
        switch (codecType) {
            case HD_AUDIO_CODEC_TYPE_ENCODE:
            {
                Log.d("wz-codec", "new encode, tag is " + streamID + "~inroom is " + roomId);
                this.initEncode(streamID,roomId, sampleRate, audioBitRate, videoBitRate,packetSize);
                break;
            }
            case HD_AUDIO_CODEC_TYPE_DECODE:
            {
                Log.d("wz-codec", "new decode, tag is " + streamID + "~inroom is " + roomId);
                // The decoder takes no room ID or video bit rate; only the encoder uses them.
                this.initDecode(streamID, sampleRate, audioBitRate,packetSize);
                break;
            }
        }
    }

    public void delCodecProcess(String streamID) {
        // The native codec is deleted before the callback is removed; anything delivered for this
        // ID afterwards finds no entry and is dropped.
        this.deleteCodec(streamID);
        _callbackMap.remove(streamID);
    }

    public void pushData(byte[] data, long time, String streamID) {
        // Reorders the public argument order (data, time, id) into the native overload's order
        // (id, data, time).
        this.pushData(streamID, data, time);
    }

    public void nativeEncodeDataCallback(byte[] data, long time, String streamID) {
        // Results for a stream ID with no registered callback are silently dropped.
        if (_callbackMap.containsKey(streamID)) {
            _callbackMap.get(streamID).audioNativeEncodeCallback(data,time,streamID);
        }
    }

    public void nativeDecodeDataCallback(byte[] data, long time, String streamID) {
        if (_callbackMap.containsKey(streamID)) {
            _callbackMap.get(streamID).audioNativeDecodeCallback(data, time, streamID);
        }
    }

    /*创建 编码或解码器*/
    private native void initEncode(String streamID, String roomID, int sampleRate, int bitRate, int videoBitRate,int packetSize);
    private native void initDecode(String streamID, int sampleRate, int bitRate,int packetSize);
    private native void deleteCodec(String streamID);
    private native void pushData(String streamID, byte[] data, long time);
    private native void initCodec();
}
