/*
 * Holds the process-wide settings and the map of played streams, and passes an app's calls on to
 * the helper singletons. init starts the net layer and fetches the configuration, and joinRoom
 * tells the net and status helpers this user and room. startPublish and stopPublish drive the own
 * capture and encoders, and startPlay and stopPlay add and remove the HDStreamElement entries that
 * the net layer delivers into. joinRoom must come before startPublish, since the encoders are
 * keyed by the IDs it stores.
 */
package hd.hdmedia;

import android.opengl.GLSurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's start: an app calls this singleton to apply the configuration, join a room,
 * publish its own audio and video, play other users' streams and monitor the room.
 */
public class HDMediaModule {

    public enum HDEvent {
        HD_EVENT_FIRST_VIDEO_FRAME,
        HD_EVENT_AUDIO_RECORD_ERROR_BAD_VALUE,
        HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION,
        HD_EVENT_UNKNOWN_ERROR,
    }

    public interface HDRoomStatusListener {
        void roomStatusChanged(String roomId, String userId, boolean isSuccess, boolean isVideo, HDEvent event);
    }

    /**
     * Created when the class loads, so getInstance normally returns this instance.
     */
    private static HDMediaModule _hdMediaModule = new HDMediaModule();

    // Set by HDMediaConfigHelper.onConfig. The video size equals HDVideoRecorder's out size, and
    // 640 bytes of PCM are 20 ms at 16000 Hz.
    int _audioBitRate = 16000;
    int _videoBitRate = 300000;
    int _videoWidth = 320;
    int _videoHeight = 240;
    int _audioPacketSize = 640;
    float _audioPlayLatency = 0.2f;
    float _audioMaxLatency = 1.0f;
    /**
     * The video latencies, in seconds, go to each HDVideoPlayer that a stream creates.
     */
    float _videoPlayLatency = 0.2f;
    float _videoMaxLatency = 1.0f;

    // Stream ID, the user whose stream plays, to its element.
    Map<String, HDStreamElement> _streamMap = new ConcurrentHashMap<>();

    private String _appId;
    private String _roomId;
    private String _userId;

    private HDMediaModule() {
    }

    public static HDMediaModule getInstance() {
        synchronized (HDMediaModule.class) {
            if (_hdMediaModule == null) {
                _hdMediaModule = new HDMediaModule();
            }
        }
        return _hdMediaModule;
    }

    /**
     * The config server is also the media server that the net layer sends to.
     */
    public void init(String appId, String configServer) {
        _appId = appId;
        // The net layer is started before the configuration is requested from the server.
        HDNetHelper.getInstance().initNativeNet();
        HDMediaConfigHelper.getInstance().getConfig(configServer);
    }

    public void setRoomStatusListener(HDRoomStatusListener listener) {
        HDRoomStatusHelper.getInstance().setListener(listener);
    }

    public void joinRoom(String roomId, String userId) {
        _roomId = roomId;
        _userId = userId;
        HDNetHelper.getInstance().setSelf(userId, roomId);
        HDRoomStatusHelper.getInstance().setRoomAndUser(roomId, userId);
    }

    public void changeRoom(String roomId) {
        _roomId = roomId;
        // The user ID from joinRoom is kept, and only the room changes.
        HDNetHelper.getInstance().changeRoom(roomId);
        HDRoomStatusHelper.getInstance().setRoomAndUser(roomId, _userId);
    }

    /**
     * Own audio and video are encoded under the own user ID and sent through HDNetHelper.
     */
    public void startPublish() throws Exception {
        HDNetHelper net = HDNetHelper.getInstance();
        // The rate is fixed at 16000 Hz here and in the recorder, matching 640-byte, 20 ms
        // packets.
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE,
                16000, _userId, _roomId, _audioBitRate, net, _videoBitRate, _audioPacketSize);
        HDVideoCodecNativeHelper.getInstance().newCodecProcess(HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE,
                _videoWidth, _videoHeight, _userId, _videoBitRate, net);
        // The codecs exist before the recorders start, so the first captured data has an encoder
        // under _userId.
        HDAudioRecorder audioRecorder = HDAudioRecorder.getInstance(16000);
        audioRecorder.addListener(net);
        audioRecorder.startRecord();
        HDVideoRecorder.getInstance().addListener(net);
        HDVideoRecorder.getInstance().startRecord();
    }

    public void stopPublish() {
        // Capture stops before the codecs under the own user ID are deleted, the reverse of
        // startPublish.
        HDAudioRecorder.getInstance(16000).stopRecord();
        HDVideoRecorder.getInstance().stopRecord();
        HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
        HDVideoCodecNativeHelper.getInstance().delCodecProcess(_userId);
        HDNetHelper.getInstance().resetStatus();
    }

    /**
     * With a surface view the stream plays audio and video, or video alone when videoOnly is
     * set; without one it plays audio alone. A stream that already plays is left as it is.
     */
    public void startPlay(String userId, GLSurfaceView surfaceView, float aspectRatio, boolean videoOnly) throws Exception {
        // A second call for the same user returns without error and ignores its view, aspect ratio
        // and videoOnly.
        if (_streamMap.containsKey(userId)) {
            return;
        }
        HDStreamElement element = new HDStreamElement(userId);
        _streamMap.put(userId, element);
        element.startPlay(surfaceView, aspectRatio, videoOnly);
    }

    public void stopPlay(String userId) {
        // The entry is removed before the player stops, so getAllStatus and the net layer no
        // longer find it.
        HDStreamElement element = _streamMap.remove(userId);
        if (element != null) {
            element.stopPlay();
        }
    }

    public void startMonitor(String server) {
        HDRoomStatusHelper.getInstance().startSendLoop(server);
    }

    public void stopMonitor() {
        HDRoomStatusHelper.getInstance().stopSendLoop();
    }

    /**
     * Sends each playing stream's buffered audio and its buffered video frames as status points.
     */
    protected void getAllStatus() {
        for (Map.Entry<String, HDStreamElement> entry : _streamMap.entrySet()) {
            HDStreamElement element = entry.getValue();
            // The audio buffer comes from whichever player the stream uses, and an audio-only
            // stream reports 0 video frames.
            HDRoomStatusHelper.getInstance().setStatusPoints("hdmedia.audio.buffer", element.getBufferTime(), _userId, entry.getKey(), _roomId, _appId);
            HDRoomStatusHelper.getInstance().setStatusPoints("hdmedia.video.frames", element.getVideoFrames(), _userId, entry.getKey(), _roomId, _appId);
        }
    }
}
