/*
 * Plays one remote user's stream, drawing planar YUV video through GLFrameRenderer and 16-bit mono
 * PCM through an AudioTrack. Normally pushes only fill an HDVideoBuffer. startPlay then schedules
 * a one-off paint of a blank frame after 50 ms and a video pop every 20 ms, and, unless the player
 * is video-only, an audio pop at the pace one track buffer plays; stopPlay shuts these down. In
 * video-only mode audio is ignored and each pushed frame is drawn at once on the caller's thread.
 * The first frame shown in each session is reported through HDRoomStatusHelper.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * video文件主要负责两边工作，一方面是收取视频信息的播放，另一方面，接受音频信息的播放。
 * </p>
 * <p>
 * 其中它创建了一个 HDVideoBuffer 这个类的成员videoBuffer。
 */
class HDVideoPlayer{

    //缓存类
	private HDVideoBuffer videoBuffer;
	private AudioTrack audioTrack;
	private int _minBufferSize;
	private int _sampleRate;
	private ScheduledExecutorService audioScheduler;
	private ScheduledExecutorService videoScheduler;
	private ScheduledExecutorService firstViewScheduler;
	private boolean isPlaying;
	private byte[] zeroBuffer;
	private GLFrameRenderer _renderer;
	private boolean _videoOnly;//是否仅是视频
	private String _userId;
	
	private int _videoWidth;
	private int _videoHeight;
	private int _yLength;
	private int _uLength;
	private int _vLength;
	private byte[] y;
	private byte[] u;
	private byte[] v;
	private boolean _isSemi;
	private boolean _firstVideo;

	public HDVideoPlayer(int sampleRate, float playLatency,float maxLatency, int videoWidth, int videoHeight,GLSurfaceView surfaceView, float aspectRatio, boolean videoOnly,String userId){
		_renderer=new GLFrameRenderer(surfaceView,aspectRatio);
		_minBufferSize=AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Any error or non-positive size falls back to 1280 bytes, which then sets the track
		// buffer, the size of each audio pop and the silence buffer.
		if (_minBufferSize==AudioTrack.ERROR_BAD_VALUE || _minBufferSize==AudioTrack.ERROR || _minBufferSize<=0){
			_minBufferSize=1280;
		}
		this._sampleRate=sampleRate;
		videoBuffer=new HDVideoBuffer(sampleRate,playLatency,maxLatency,videoOnly);
		this._videoHeight=videoHeight;
		this._videoWidth=videoWidth;
		// Planar layout: a Y plane of width*height bytes, then U and V planes of a quarter of that
		// each; for 640x480 that is 307200 + 76800 + 76800 = 460800 bytes per frame.
		_yLength=_videoHeight*_videoWidth;
		_uLength=_yLength/4;
		_vLength=_uLength;
		_videoOnly=videoOnly;
		_isSemi=false;
		_firstVideo=true;
		_userId=userId;
		y = new byte[_yLength];
		u = new byte[_uLength];
		v = new byte[_vLength];
		// Y stays zero and chroma is set to the neutral 128, so the frame painted by drawFirstView
		// is black until real video arrives.
		for (int i = 0; i < _uLength; i++) {
			u[i] = (byte) 128;
			v[i] = (byte) 128;
		}
		zeroBuffer=new byte[_minBufferSize];
	}

	public GLFrameRenderer getRender(){
		return _renderer;
	}
	public void pushVideo(byte[] videoFrame, long timeStamp){
		if (!_videoOnly){
			videoBuffer.pushVideo(videoFrame, timeStamp);
		}else{
            if (_firstVideo){
                HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
                _firstVideo=false;
            }
			_renderer.update(_videoWidth, _videoHeight);
			// Each frame here gets fresh arrays, while videoLoop reuses the fields; a frame
			// shorter than the three planes makes System.arraycopy throw to the caller.
			byte[] y = new byte[_yLength];
			byte[] u = new byte[_uLength];
			byte[] v = new byte[_vLength];
			System.arraycopy(videoFrame, 0, y, 0, _yLength);
			System.arraycopy(videoFrame, _yLength, u, 0, _uLength);
			System.arraycopy(videoFrame, _yLength+_uLength, v, 0, _vLength);

			if (_renderer!=null){
				_renderer.update(y, u, v);
			}
		}
	}
	public void pushAudio(byte[] audioData, long timeStamp){
		if (_videoOnly) return ;
		videoBuffer.pushAudio(audioData, timeStamp);
	}

	public void startPlay() throws Exception{
		// Stops a second start from creating another set of schedulers and a second AudioTrack.
		if(isPlaying){
			return;
		}
		isPlaying=true;
		_renderer.update(_videoWidth, _videoHeight);
		firstViewScheduler = Executors.newScheduledThreadPool(1);
		firstViewScheduler.schedule(drawFirstView,50,TimeUnit.MILLISECONDS);

		videoScheduler = Executors.newScheduledThreadPool(1);
		videoScheduler.scheduleWithFixedDelay(videoLoop, 100, 20, TimeUnit.MILLISECONDS);
		if (!_videoOnly){
			if (audioTrack!=null){
				audioTrack.release();
				audioTrack=null;
			}
			audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, _minBufferSize, AudioTrack.MODE_STREAM);

			Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
			audioTrack.play();
			audioScheduler= Executors.newScheduledThreadPool(1);
			// The period in ms is bytes*500/sampleRate, the play time of one buffer at 2 bytes per
			// sample; for example, 1280 bytes at 16000 Hz gives 40 ms. Integer division must leave
			// a positive period, or scheduleAtFixedRate throws.
			audioScheduler.scheduleAtFixedRate(audioLoop, 0, _minBufferSize*500/_sampleRate, TimeUnit.MILLISECONDS);
		}
	}

	public void stopPlay(){
		if (isPlaying){
            isPlaying = false;
            // Reset so that the next session reports its first frame again.
            _firstVideo=true;
            if (!_videoOnly){
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                audioScheduler.shutdown();
                audioScheduler = null;
            }
            videoScheduler.shutdown();
            videoScheduler = null;
            firstViewScheduler.shutdown();
            firstViewScheduler = null;
		}
	}
	protected float getCurrentVolume(){
		return 0;
	}
    protected float getBufferTime(){
    	return videoBuffer.getAudioBufferLength();
    }
    protected int getVideoFrames(){
    	return videoBuffer.getVideoFramesCount();
    }
    protected long getAudioTimeStamp(){
    	return videoBuffer.getAudioCurrentTimeStamp();
    }
    protected long getVideoTimeStamp(){
    	return videoBuffer.getVideoCurrentTimeStamp();
    }
	
	private Runnable audioLoop = new Runnable() {
		@Override
		public void run() {
			byte[] buffer=videoBuffer.popAudio(_minBufferSize);
			if (buffer!=null){
				int write_return=audioTrack.write(buffer, 0, buffer.length);
				if (write_return!=buffer.length){
					Log.d("wz- write err", "err code is "+write_return);
				}
			}else{
				// When the buffer holds audio back, a full buffer of silence is written instead,
				// so the track keeps getting data at the same pace.
				audioTrack.write(zeroBuffer, 0, _minBufferSize);
			}
		}
	};
	private Runnable drawFirstView=new Runnable() {
		@Override
		public void run() {
			if (_renderer!=null){
				_renderer.update(y,u,v);
			}
		}
	};
	private Runnable videoLoop=new Runnable() {
		
		@Override
		public void run() {
			byte[] yuvBuf=videoBuffer.popVideo();
			if (yuvBuf!=null){
				// Frames of the wrong size are dropped before the first-frame report, so a bad
				// frame never counts as the first one shown.
				if (yuvBuf.length!=_yLength+_uLength+_vLength){
					Log.d("wz-videoloop", "yuv buffer size is err, is "+yuvBuf.length);
					return;
				}
                if (_firstVideo){
                    HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
                    _firstVideo=false;
                }
				System.arraycopy(yuvBuf, 0, y, 0, _yLength);
				System.arraycopy(yuvBuf, _yLength, u, 0, _uLength);
				System.arraycopy(yuvBuf, _yLength+_uLength, v, 0, _vLength);

				if (_renderer!=null){
					_renderer.update(y, u, v);
				}
			}
		}
	};
}
