/*
 * Captures mono 16-bit PCM from the microphone on a background thread and hands each read buffer,
 * with a relative timestamp, to a single listener. startRecord waits out a pending stop, builds
 * the AudioRecord if needed and restarts Bluetooth SCO when an activity is set. It then starts a
 * thread that reads until stopRecord clears _isRecording. The flags _isRecording and _isStopping
 * are guarded by _recLock. The reading thread itself stops, releases and drops the recorder, then
 * signals _stopCondition, which a waiting startRecord blocks on.
 */
package hd.hdmedia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class HDAudioRecorder {
    /**
     * Wall-clock milliseconds of the first delivered read; reset to -1 on every start so
     * timestamps restart at zero.
     */
    private long startTime;
    private AudioRecord _recorder;
    private int _buffSize;
    private int _sampleRate;
    /**
     * Guards _isRecording and _isStopping and backs _stopCondition.
     */
    private final ReentrantLock _recLock = new ReentrantLock();
    private Condition _stopCondition;
    private boolean _isRecording;
    /**
     * Set by stopRecord and cleared by the reading thread once the recorder is released; while it
     * is set, startRecord waits.
     */
    private boolean _isStopping;
    private HDAudioRecordDataCallback _callback;
    private static HDAudioRecorder _HDAudioRecord = new HDAudioRecorder();
    /**
     * Static activity used for the audio service and for receiver registration; without it no
     * Bluetooth handling happens.
     */
    private static Activity _MainActivity = null;
    // The SCO receiver that startRecord registered, while it is registered.
    private static BroadcastReceiver _bluetoothMonitor = null;
    private AudioManager _AudioManager = null;

    public static void SetMainActivity( Activity MainActivity )
    {
        _MainActivity = MainActivity ;
    }

    public static void UnsetActivity()
    {
        // Unregisters only a receiver that is still pending, since the receiver unregisters itself
        // once SCO connects.
        if( _MainActivity != null && _bluetoothMonitor != null )
        {
            _MainActivity.unregisterReceiver( _bluetoothMonitor );
        }
        _bluetoothMonitor = null;
        _MainActivity = null;
    }

    private HDAudioRecorder() {
        _sampleRate = 16000;
        _isRecording = false;
        _isStopping = false;
        _callback = null;
        _stopCondition = _recLock.newCondition();
    }

    public static HDAudioRecorder getInstance(int sampleRate) {
        synchronized (HDAudioRecorder.class) {
            if (_HDAudioRecord == null) {
                _HDAudioRecord = new HDAudioRecorder();
            }
        }
        // A new sample rate takes effect only when the next AudioRecord is built, because an
        // existing recorder is reused.
        if (_HDAudioRecord._sampleRate != sampleRate) {
            _HDAudioRecord._sampleRate = sampleRate;
        }
        return _HDAudioRecord;
    }

    public void startRecord() throws Exception {

        _recLock.lock();
        // Blocks until the reading thread has released the recorder and signalled, so a start
        // right after a stop does not reuse a recorder that is being released.
        if (_isStopping) {
            Log.d("wz-startaudiorecord","start record but is stopping");
            try {
                _stopCondition.await();
            } catch (InterruptedException ie) {
            }
        }
        _recLock.unlock();
        if (_isRecording) {
            Log.e("wz-startRecord","_isRecording is true some thing err");
            return;
        }
        if(_recorder == null) {
            try {
                _buffSize = AudioRecord.getMinBufferSize(_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code, or zero, when it cannot give a
                // size; 480 bytes is used then.
                if (_buffSize < 1) {
                    _buffSize = 480;
                }
                _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _buffSize);
            } catch (Exception e) {

                _recorder = null;
                throw e;
            }
        }

        if( _MainActivity != null ) {
            _AudioManager = (AudioManager)_MainActivity.getSystemService(Context.AUDIO_SERVICE);
            if (_AudioManager.isBluetoothScoAvailableOffCall()) {
					// Stopping before starting restarts the SCO link even if one was already up.
					_AudioManager.stopBluetoothSco();
					_AudioManager.startBluetoothSco();

                    BroadcastReceiver previousMonitor = _bluetoothMonitor;
                    _bluetoothMonitor = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        //intent的属性ACTION知道蓝牙状态 直接使用常量吧
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                        // On connect, routes audio over SCO in communication mode and unregisters
                        // itself; any other state retries stop and start after one second on the
                        // main thread and keeps the receiver registered.
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                            _AudioManager.setBluetoothScoOn(true);
                            _AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            _MainActivity.unregisterReceiver( this );
                            _bluetoothMonitor = null;
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _AudioManager.stopBluetoothSco();
                                    _AudioManager.startBluetoothSco();
                                }
                            }, 1000);
                        }
                    }
                };
						
						
					// 通过BroadcastReceiver 对连接状态的改变进行监听
					if( previousMonitor != null ) {
						// Unregisters a receiver left from an earlier start, so that only one
						// stays registered.
						_MainActivity.unregisterReceiver( previousMonitor );
					}
					_MainActivity.registerReceiver( _bluetoothMonitor,
									new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
					

            }
        }

        startTime = -1;

        try {
            _recorder.startRecording();
        }
        catch(Exception e)
        {
            // Releasing and dropping it makes the next start build a new AudioRecord.
            _recorder.release();
            _recorder = null;
            throw e;
        }

        Thread recordThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // One buffer is reused for every read, so the listener must copy what it keeps
                // before returning; the next read overwrites it.
                byte[] bytes = new byte[_buffSize];
                boolean isByteProcessing = true;
                Log.d("wz-audiorecord","real record~~");
                while (isByteProcessing) {
                    int bytesRead = _recorder.read(bytes, 0, bytes.length);
                    if (bytesRead > 0) {
                        if (_callback != null) {
                            long nowTime = System.currentTimeMillis();
                            // The first delivered read sets the origin, so it gets time 0.
                            if (startTime < 0) {
                                startTime = nowTime;
                            }
                            nowTime -= startTime;
                            // Converts milliseconds to microseconds: a read 20 ms after the first
                            // gives 20000.
                            nowTime *= 1000;

                            _callback.audioRecordDataCallback(bytes, bytesRead, nowTime);
                        }

                    }
                    else if(bytesRead == AudioRecord.ERROR_INVALID_OPERATION || bytesRead == AudioRecord.ERROR_BAD_VALUE)
                    {
                        Log.d("wz", "result is < 0");
                        // The error is reported to the room status helper, and the loop ends with
                        // _isRecording still true, which the release step below relies on.
                        HDRoomStatusHelper.getInstance().audioRecordErr(bytesRead);
                        break;
                    }

                    // Reading the flag under the lock on each pass is how stopRecord ends the
                    // loop; the exit can lag by one blocking read.
                    _recLock.lock();
                    if (!_isRecording) {
                        isByteProcessing = false;
                    }
                    _recLock.unlock();
                }

                // Release happens here after a stop request, or after an error break, which leaves
                // _isRecording set.
                _recLock.lock();
                // Covers both a normal stop (_isStopping) and an error break (_isRecording still
                // true); if neither flag is set, nothing is released.
                if (_isStopping || _isRecording) {
                    _recorder.stop();
                    _recorder.release();
                    _recorder = null;
                    _isRecording = false;
                    _isStopping = false;
                    _stopCondition.signalAll();		// 输出时刻，有线程在驻留该条件，唤醒之
                }
                _recLock.unlock();
            }
        });

        _recLock.lock();
        // Set under the lock before the thread starts, so a stopRecord right after this start
        // ends it. The loop checks it again after each read.
        _isRecording = true;
        _recLock.unlock();
        recordThread.start();
    }

    public void stopRecord() {
        _recLock.lock();
        if (_isRecording) {
            // Only the flags change here; the reading thread notices after its current read and
            // does the release itself.
            _isRecording = false;		// 线程还在Running，但是唤醒后，会变成false
            _isStopping = true;
        }
        _recLock.unlock();
    }

    public void addListener(HDAudioRecordDataCallback callback) {
        // Holds a single listener, so a later call replaces the earlier one; null stops delivery
        // while the thread keeps reading.
        _callback = callback;
    }

    public interface HDAudioRecordDataCallback {
        public void audioRecordDataCallback(byte[] data, int dataLength, long time);
    }
}
