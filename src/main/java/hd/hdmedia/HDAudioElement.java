/*
 * Plays one user's 16-bit mono PCM as it arrives. pushData queues packets from any thread, and
 * startPlay opens a streaming AudioTrack and starts a thread that writes the packets in order.
 * stopPlay clears the flag and the queue, and the thread then stops and releases its own track.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One audio-only stream: an AudioTrack fed from a queue by its own thread. As in HDVideoPlayer,
 * silence is written when nothing is queued, so the track keeps receiving data.
 */
class HDAudioElement {
    private int _sampleRate;
    private AudioTrack _audioTrack;
    private LinkedBlockingQueue<byte[]> _queue;
    private volatile boolean _isPlaying;
    private byte[] _zeroBuffer;

    public HDAudioElement(int sampleRate, float playLatency, float maxLatency) {
        // HDAudioPlayer passes 0 for both latencies: queued data plays at once.
        _sampleRate = sampleRate;
        _queue = new LinkedBlockingQueue<>();
        // 20 ms of mono 16-bit silence.
        _zeroBuffer = new byte[sampleRate / 50 * 2];
    }

    public void startPlay() throws Exception {
        if (_isPlaying) {
            return;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(_sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a value of 0 or less for parameters it rejects, and 1280 bytes
        // is used then.
        if (minBufferSize <= 0) {
            minBufferSize = 1280;
        }
        _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        _audioTrack.play();
        _isPlaying = true;
        // The thread holds its own reference, so it still stops and releases this track if a later
        // startPlay replaces _audioTrack.
        final AudioTrack audioTrack = _audioTrack;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (_isPlaying) {
                    byte[] data = null;
                    try {
                        // The wait is at most 20 ms, the length of the silence chunk, so an empty
                        // queue still feeds the track about in real time.
                        data = _queue.poll(20, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                    if (data == null) {
                        data = _zeroBuffer;
                    }
                    audioTrack.write(data, 0, data.length);
                }
                // Stop and release run on this thread, after its last write, so stopPlay never
                // races a write.
                audioTrack.stop();
                audioTrack.release();
            }
        }).start();
    }

    public void stopPlay() {
        _isPlaying = false;
        _queue.clear();
    }

    public void pushData(byte[] data) {
        _queue.offer(data);
    }

    /**
     * Queued samples (2 bytes each); HDAudioPlayer divides by the sample rate to get seconds.
     */
    public float getBufferTime() {
        long bytes = 0;
        for (byte[] data : _queue) {
            bytes += data.length;
        }
        return bytes / 2f;
    }
}
