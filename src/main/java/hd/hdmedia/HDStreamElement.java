/*
 * Chooses between two playback paths for each stream and keeps the choice in _videoPlayer. When it
 * is set, HDVideoPlayer takes audio and video; when it is null, HDAudioPlayer takes the audio
 * under the user ID and video is dropped. putAudio, putVideo, getBufferTime and getVideoFrames all
 * branch on it, and _currentStatus tells the net layer whether the player runs.
 */
package hd.hdmedia;

import android.opengl.GLSurfaceView;

/**
 * One played stream: its decoders and its player. It stands in HDMediaModule's _streamMap from its
 * creation as HD_STREAM_STATUS_NOTPLAY, so HDNetHelper drops its audio until the player runs.
 */
class HDStreamElement {

    public enum HDStreamStatus {
        HD_STREAM_STATUS_NOTPLAY,
        HD_STREAM_STATUS_PLAY,
    }

    private String _userId;
    HDVideoPlayer _videoPlayer;
    /**
     * volatile, so a reader on another thread sees each change at once.
     */
    private volatile HDStreamStatus _currentStatus;

    HDStreamElement(String userId) {
        _userId = userId;
        _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
    }

    public HDStreamStatus getCurrentStatus() {
        return _currentStatus;
    }

    /**
     * With a surface view, audio and video play through HDVideoPlayer; without one, audio plays
     * alone through HDAudioPlayer.
     */
    void startPlay(GLSurfaceView surfaceView, float aspectRatio, boolean videoOnly) throws Exception {
        HDMediaModule module = HDMediaModule.getInstance();
        // An audio decoder is made on every path, including videoOnly.
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                16000, _userId, null, module._audioBitRate, HDNetHelper.getInstance(), module._videoBitRate, module._audioPacketSize);
        if (surfaceView != null) {
            HDVideoCodecNativeHelper.getInstance().newCodecProcess(HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE,
                    module._videoWidth, module._videoHeight, _userId, module._videoBitRate, HDNetHelper.getInstance());
            _videoPlayer = new HDVideoPlayer(16000, module._videoPlayLatency, module._videoMaxLatency,
                    module._videoWidth, module._videoHeight, surfaceView, aspectRatio, videoOnly, _userId);
            _videoPlayer.startPlay();
        } else {
            HDAudioPlayer.getInstance().startPlay(_userId);
        }
        // This is set only after the player has started, so a step that throws leaves the stream
        // at NOTPLAY.
        _currentStatus = HDStreamStatus.HD_STREAM_STATUS_PLAY;
    }

    void stopPlay() {
        // Set first, so audio arriving during the teardown is dropped rather than pushed into a
        // stopping player.
        _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
        if (_videoPlayer != null) {
            _videoPlayer.stopPlay();
            HDVideoCodecNativeHelper.getInstance().delCodecProcess(_userId);
        } else {
            HDAudioPlayer.getInstance().stopPlay(_userId);
        }
        // The audio decoder goes last on both paths, matching its creation in startPlay.
        HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
    }

    public void putAudio(byte[] data, long time) {
        if (_videoPlayer != null) {
            _videoPlayer.pushAudio(data, time);
        } else {
            HDAudioPlayer.getInstance().pushData(data, _userId);
        }
    }

    public void putVideo(byte[] data, long time) {
        if (_videoPlayer != null) {
            _videoPlayer.pushVideo(data, time);
        }
    }

    float getBufferTime() {
        return _videoPlayer != null ? _videoPlayer.getBufferTime() : HDAudioPlayer.getInstance().getBufferTime(_userId);
    }

    int getVideoFrames() {
        return _videoPlayer != null ? _videoPlayer.getVideoFrames() : 0;
    }
}
