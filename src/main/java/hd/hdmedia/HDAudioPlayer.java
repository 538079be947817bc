/*
 * Keeps one playback element per stream ID at a fixed 16000 sample rate. startPlay creates the
 * element on first use and starts it. pushData forwards bytes only to streams already started.
 * stopPlay and stopPlayAll stop elements and drop them from the map.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

/**
 * 逻辑播放器
 */
class HDAudioPlayer {

    private static HDAudioPlayer _HDAudioPlay = new HDAudioPlayer();
    private Map<String, HDAudioElement> _playMap;
    private int _sampleRate;
    private float _playLatency;
    private float _maxLatency;

    private HDAudioPlayer() {
        _sampleRate = 16000;
        _playLatency = 0;
        _maxLatency = 0;
        _playMap = new HashMap<>();
    }

    protected static HDAudioPlayer getInstance() {
        synchronized (HDAudioPlayer.class) {
            if (_HDAudioPlay == null) {
                _HDAudioPlay = new HDAudioPlayer();
            }
        }
        return _HDAudioPlay;
    }

    protected void startPlay(String streamId) throws Exception {
        // An existing element is reused, so a repeated start calls startPlay again on the same
        // element.
        if (!_playMap.containsKey(streamId)) {
            HDAudioElement element = new HDAudioElement(_sampleRate, this._playLatency, this._maxLatency);
            _playMap.put(streamId, element);
        }

        _playMap.get(streamId).startPlay();

    }

    protected void stopPlay(String streamId) {
        if (_playMap.containsKey(streamId)) {

            HDAudioElement element = _playMap.get(streamId);
            element.stopPlay();
            _playMap.remove(streamId);
        }
    }

    protected void stopPlayAll() {
        // Elements are stopped during the loop and the map is cleared only afterwards, so the key
        // set is not changed while it is iterated.
        for (String streamID : _playMap.keySet()) {

            HDAudioElement element = _playMap.get(streamID);
            element.stopPlay();
        }

        _playMap.clear();
    }

    protected void pushData(byte[] data, String streamID) {
        if (_playMap.containsKey(streamID)) {
            HDAudioElement element = _playMap.get(streamID);
            element.pushData(data);
        }
    }

    protected float getCurrentVolume(String streamID) {

        return 0.0f;
    }

    protected float getBufferTime(String streamID) {

        if (_playMap.containsKey(streamID)) {
            HDAudioElement element = _playMap.get(streamID);
            // Divides the element's buffer amount by the sample rate: 32000 at 16000 gives 2.
            return element.getBufferTime() / this._sampleRate;
        } else
            return 0.0f;
    }
}
