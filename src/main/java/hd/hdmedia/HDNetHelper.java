/*
 * Routes media between capture, the codecs, the native network layer and the stream elements.
 * Recorded audio and video go into the codecs under the own user ID, and encoded output is pushed
 * to the network through native calls. Incoming network data is decoded only for stream IDs
 * present in HDMediaModule's stream map, and decoded frames go to that stream's element.
 */
package hd.hdmedia;

/*
 * JNI 平台
 * */
class HDNetHelper implements HDAudioCodecNativeHelper.audioCodecNativeCallback
        ,HDVideoCodecNativeHelper.videoCodecNativeCallback
        ,HDAudioRecorder.HDAudioRecordDataCallback
        ,HDVideoRecorder.HDVideoRecordDataCallback {

    private static HDNetHelper _hdNetHelper = new HDNetHelper();
    /**
     * Own user ID, used as the stream ID for locally recorded audio and video; it is null until
     * setSelf or setMyId runs.
     */
    private String _userId;
    private String _roomId;

    private long lastAudioTime;
    private long lastVideoTime;
    private int recordStatus;
    public static HDNetHelper getInstance() {

        synchronized (HDNetHelper.class) {
            if (_hdNetHelper == null) {
                _hdNetHelper = new HDNetHelper();
            }
        }

        return _hdNetHelper;
    }

    /**
     * Loads the native libraries so the native methods below can be bound.
     */
    private HDNetHelper(){
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        recordStatus = 0;
        lastAudioTime = 0;
        lastVideoTime = 0;
    }

    protected void resetStatus() {
        recordStatus = 0;
        lastVideoTime = 0;
        lastAudioTime = 0;
    }

    protected void setUserMediaCodec(int userId)
    {

    }

    protected void delUserMediaCodec()
    {

    }
    protected void onNetVideo(byte[] data, long time, String streamId)
    {
        if (HDMediaModule.getInstance()._streamMap.containsKey(streamId)) {
            HDVideoCodecNativeHelper.getInstance().pushData(data, time, streamId);
        }
    }

    protected void onNetAudio(byte[] data, long time, String streamId, boolean isTheSame)
    {
        if (HDMediaModule.getInstance()._streamMap.containsKey(streamId)) {
            // Audio for a stream in the not-playing status is dropped before decoding.
            if (HDMediaModule.getInstance()._streamMap.get(streamId).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY) {
                return;
            }
            HDAudioCodecNativeHelper.getInstance().pushData(data, time, streamId);
        }
    }

    protected void setSelf(String userId, String roomId)
    {
        this._userId = userId;
        this._roomId = roomId;
        this.setSelfNative(userId, roomId);
    }

    protected void setMyId(String userId) {
        _userId = userId;
        this.setMyIdNative(userId);
    }

    public native void initNativeNet(); 

    public native void setSelfNative(String userId, String roomId);
    public native void setMyIdNative(String userId);
    public native void pushAudio(byte[] data);
    public native void pushVideo(byte[] data, boolean isKey);
    public native void changeRoom(String roomId);

    @Override
    public void audioNativeEncodeCallback(byte[] data, long time, String streamId) {
        // Only the encoded bytes go to the network; the stream ID and time are not passed on.
        this.pushAudio(data);
    }

    @Override
    public void audioNativeDecodeCallback(byte[] data, long time, String streamId) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(streamId)) {
            // Decoded audio for a stream that has since left the map is dropped.
            HDMediaModule.getInstance()._streamMap.get(streamId).putAudio(data, time);
        }
    }

    @Override
    public void videoNativeDecodeCallback(byte[] data, long time, String streamId) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(streamId)) {
            HDMediaModule.getInstance()._streamMap.get(streamId).putVideo(data, time);
        }
    }

    @Override
    public void videoNativeEncodeCallback(byte[] data, long time, boolean iframe, String streamId) {
        // The key-frame flag travels with the encoded video.
        this.pushVideo(data, iframe);
    }

    @Override
    public void audioRecordDataCallback(byte[] data, int dataLength, long time) {

        // Copies only the bytes read, because the recorder reuses its buffer for the next read;
        // for example, 320 bytes read into a 640-byte buffer yields a 320-byte array.
        byte[] realData = new byte[dataLength];

        System.arraycopy(data,0, realData, 0, dataLength);

        HDAudioCodecNativeHelper.getInstance().pushData(realData, time, this._userId);
    }

    @Override
    public void videoRecordDataCallback(byte[] data, long time) {
        HDVideoCodecNativeHelper.getInstance().pushData(data, time, this._userId);
    }
}
