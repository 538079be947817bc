/*
 * A jitter buffer for one remote stream. pushVideo and pushAudio append timestamped packets to two
 * bounded lists of 70 frames and 300 audio packets, dropping the oldest when full, and timers
 * drain them with popAudio and popVideo. Both pops first run checkPopStatus, a start/stop switch
 * driven by how full the lists are, so playback pauses to refill and resumes once enough is
 * queued. Audio sets the clock: popVideo releases a frame only when its timestamp is no later than
 * that of the last audio packet read. One write lock guards every push and pop, so they can run on
 * different threads.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * 此类的作用是将收到的数据缓存一部分，因为收到的包会有抖动，所以缓存播放队列会使体验更加平滑。
 * 缓存状况主要按照包的数量来判断。
 *</p>
 *<p> 类的主要函数包括pushVideo，pushAudio等，这些函数用来向buffer里面增加信息。
 * 最主要的函数是popVideo，popAudio，这两个函数会从队列的开头取出数据，提供给播放模块播放。
 */
class HDVideoBuffer {
	private long _maxAudioLength;
	private int _maxVideoLength;
	private boolean _canPopAudio;
	private boolean _canPopVideo;
	private ReadWriteLock _rwl;
	private List<HDMediaDataElement> _audioList;
	private List<HDMediaDataElement> _videoList;
	private long _totalLength;
	private int _sampleRate;
	private float _playLatency;
	private float _maxLatency;
	private long _currentAudioTimeStamp;
	private long _currentVideoTimeStamp;
	private boolean _videoOnly;

	public HDVideoBuffer(int sampleRate, float playLatency, float maxLatency, boolean videoOnly){
		this._sampleRate=sampleRate;
		this._playLatency=playLatency;
		this._maxLatency=maxLatency;
		_audioList=new ArrayList<HDMediaDataElement>();
		_videoList=new ArrayList<HDMediaDataElement>();
		_totalLength=0;
		_rwl=new ReentrantReadWriteLock();
		_videoOnly=videoOnly;
		_currentAudioTimeStamp=0;
		_currentVideoTimeStamp=0;
		_maxVideoLength=70;
		_maxAudioLength=300;
	}
	public void pushVideo(byte[] videoFrame, long timeStamp){
		
		_rwl.writeLock().lock();
		HDMediaDataElement tempElement=new HDMediaDataElement(videoFrame, timeStamp);
		_videoList.add(tempElement);
		if (_videoList.size()>_maxVideoLength){
			_videoList.remove(0);
		}
		
		_rwl.writeLock().unlock();
	}
    public byte[] popVideo(){
    	_rwl.writeLock().lock();
     	checkPopStatus(0);
     	// Before any audio has been popped the clock is 0, so only frames stamped 0 or earlier can
     	// leave.
     	if (_canPopVideo && _videoList.size()>0 && _videoList.get(0).getTimeStamp()<=_currentAudioTimeStamp){
     		_currentVideoTimeStamp=_videoList.get(0).getTimeStamp();
     		byte[] currentVideo=_videoList.get(0).copyData(0);	
     		_videoList.remove(0);
			_rwl.writeLock().unlock();
    		return currentVideo;
    	}
    	
    	_rwl.writeLock().unlock();
    	return null;
    }
	
	
	public void pushAudio(byte[] audioData,long timeStamp){
    		
		_rwl.writeLock().lock();
    	HDMediaDataElement tempElement=new HDMediaDataElement(audioData, timeStamp);
    	_audioList.add(tempElement);
    	_totalLength=_totalLength+audioData.length;
    	// Past 300 packets the oldest is dropped, so status 4 (at least 285, 300*19/20) is reached.
    	if (_audioList.size()>_maxAudioLength){
    		_totalLength=_totalLength-_audioList.get(0).getDataLength();
    		_audioList.remove(0);
    	}
    	_rwl.writeLock().unlock();
	}
	public byte[] popAudio(int length){
    	_rwl.writeLock().lock();
    	checkPopStatus(length);
    	if (!_canPopAudio){
    		_rwl.writeLock().unlock();
    		return null;
    	}
    	// checkPopStatus has already required at least length bytes in _totalLength; if the list
    	// still runs dry, the rest of the array stays zero.
    	byte[] currentAudio=new byte[length];
    	int wPos=0;
    	while(wPos<length){
    		if (_audioList.size()<=0){
    			Log.d("videoBuffer", "some err!!!!!!!!!");
    			break;
    		}
        	int remainLength=_audioList.get(0).getDataLength();
        	// Set for every packet touched, so the clock ends at the last packet read, even one
        	// that was only partly read.
        	_currentAudioTimeStamp=_audioList.get(0).getTimeStamp();
        	// Example with length 1280 and 960-byte packets: the first packet fits and is removed
        	// (wPos 960); the next is larger than the 320 bytes left, so only 320 bytes are copied
        	// and counted off, and that packet stays at the head for the next call.
        	if (remainLength<=length-wPos){
        		byte[] tempAudio=_audioList.get(0).copyData(remainLength);
        		System.arraycopy(tempAudio,0,currentAudio,wPos,remainLength);
        		wPos=wPos+remainLength;
        		_totalLength=_totalLength-remainLength;
        		_audioList.remove(0);
        		continue;
        	}else{
        		byte[] tempAudio=_audioList.get(0).copyData(length-wPos);
        		System.arraycopy(tempAudio,0,currentAudio,wPos,length-wPos);
        		_totalLength=_totalLength-(length-wPos);
        		wPos=length;
        	}
    	}
    	_rwl.writeLock().unlock();
    	return currentAudio;
	}
	private void checkPopStatus(int popLength){

		// popVideo passes 0, so in practice this byte check stops playback through popAudio calls.
		if (_totalLength<popLength){
			_canPopVideo=false;
			_canPopAudio=false;
			return;
		}
		// While playing, stop when audio holds at most 5 packets, or is below status 3 with no
		// video queued; while stopped, restart when audio and video are both at status 2 or more,
		// or audio reaches status 4. Example: 100 audio packets (status 2) and 10 frames (status
		// 2) restart playback; 250 packets (status 3) keep it going even with no video.
		if (_canPopAudio==true){
			if ((getAudioStatus()<3 && getVideoStatus()==0) || (getAudioStatus()==0)){

				_canPopVideo=false;
				_canPopAudio=false;
				Log.d("yxd-videoBuffer","it is stoped bcs "+"AudioStatus"+getAudioStatus()+" VideoStatus()"+getVideoStatus()+" size"+this._audioList.size());
			}
		}else{
            if ((getAudioStatus()>=2 && getVideoStatus()>=2)||getAudioStatus()>3) {
				_canPopVideo=true;
				_canPopAudio=true;
			}
		}
	}
    /**
     * With the cap of 300 the statuses are: 0 up to 5 packets, 1 below 50, 2 for 50 to 240, 3
     * above 240, and 4 from 285. The 285 test comes before the others.
     */
    private int getAudioStatus(){
        if(_audioList.size()<=5){
            return 0;
        }else if(_audioList.size()>=_maxAudioLength*19/20){
          return  4;
        }else if(_audioList.size()<_maxAudioLength/6){
            return  1;
        }else if(_audioList.size()>_maxAudioLength*4/5){
            return  3;
        }else{
            return 2;
        }
    }
	
	
	/**
	 * With the 70-frame cap the statuses are: 0 when empty, 1 below 7, 2 for 7 to 56, 3 above 56.
	 */
	private int getVideoStatus(){
		if (this._videoList.size()<=0){
			return 0;
		}
		if (_videoList.size()>_maxVideoLength){
			return 4;
		}else{
			if (_videoList.size()<_maxVideoLength/10){
				return 1;
			}else if (_videoList.size()>_maxVideoLength*4/5){
				return 3;
			}else{
				return 2;
			}
		}
	}
	protected long getAudioCurrentTimeStamp(){
		return _currentAudioTimeStamp;
	}
	protected long getVideoCurrentTimeStamp(){
        return _currentVideoTimeStamp;
	}
	/**
	 * The byte count of queued audio.
	 */
	protected long getAudioBufferLength(){
		return _totalLength;
	}
	protected int getVideoFramesCount(){
		return _videoList.size();
	}

}
