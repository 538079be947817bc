/*
 * A process-wide singleton connects the media module to native monitoring code. Building it loads
 * three native libraries. startSendLoop starts a native metric sender and reruns run() every 10
 * seconds to gather status and check the network. setStatusPoints turns one measurement into a
 * JSON point for native addPoint. Playback and capture code report first frames and AudioRecord
 * errors through it to the one registered listener, tagged with the room and user stored by
 * setRoomAndUser.
 */
package hd.hdmedia;

import android.media.AudioRecord;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import hd.hdmedia.HDMediaModule.HDEvent;
import hd.hdmedia.HDMediaModule.HDRoomStatusListener;

//内部类，用于做监控的处理

class HDRoomStatusHelper implements Runnable{
	private HDMediaModule.HDRoomStatusListener _roomStatusListener;
	/**
	 * Created eagerly when the class is first used, so the native libraries are loaded then,
	 * before any native method here can be called.
	 */
	private static HDRoomStatusHelper _roomStatusHelper=new HDRoomStatusHelper();
	private String _roomId;
	private String _userId;
	private ScheduledExecutorService scheduler;
	private HDRoomStatusHelper(){
		System.loadLibrary("openh264");
		System.loadLibrary("opustool");
		System.loadLibrary("hdcodec");
		_roomStatusListener=null;
		_roomId=null;
		_userId=null;
		scheduler = Executors.newScheduledThreadPool(1);

	}
	public static HDRoomStatusHelper getInstance(){
		synchronized(HDRoomStatusHelper.class){
			if (_roomStatusHelper==null){
				_roomStatusHelper=new HDRoomStatusHelper();
			}
		}
		return _roomStatusHelper;
	}
	
	public void setListener(HDRoomStatusListener roomStatusListener){
		_roomStatusListener=roomStatusListener;
	}
	//以下三个函数和监控相关
	public void startSendLoop(String server){
		// A delay of 0 runs the first status pass at once; with a fixed delay, each later pass
		// starts 10 seconds after the previous one ends, so a slow pass pushes the following ones
		// back.
		scheduler.scheduleWithFixedDelay(this, 0, 10, TimeUnit.SECONDS);
		startMetric( server);
	}
	public void stopSendLoop(){
		// Shutdown stops further runs of the periodic task but lets a pass already running finish.
		scheduler.shutdown();
		// A new executor for the next startSendLoop; the shut-down one rejects new schedules.
		scheduler = Executors.newScheduledThreadPool(1);
		stopMetric();
	}
	public void setStatusPoints(String metric, float value, String myUserId, String playUserId, String roomId, String appId){
		JSONObject statusPoints=new JSONObject();
		JSONObject tagsJson=new JSONObject();
		String uuidString=HDUuidHelper.getInstance().getUuidString();
		// If a put throws, for example on a NaN or infinite value that JSONObject rejects, the
		// error is only logged and the partly filled object is still sent below; a null tag value
		// leaves that key out.
		try {
			statusPoints.put("uuid",uuidString);
			statusPoints.put("metric", metric);
			statusPoints.put("timestamp", System.currentTimeMillis());
			statusPoints.put("value", value);
			tagsJson.put("room_id", roomId);
			tagsJson.put("my_user_id", myUserId);
			tagsJson.put("play_user_id", playUserId);
			tagsJson.put("app_id", appId);
			statusPoints.put("tags", tagsJson);
		} catch (JSONException e) {
			Log.d("wz-errr0090009000900", e.toString());
		}
		addPoint(statusPoints.toString());
		
	}
	private native void addPoint(String pointPacket); 
	private native void startMetric(String server);//监控服务器地址
	private native void stopMetric();
	
	protected void setRoomAndUser(String roomId, String userId){
		_roomId=roomId;
		_userId=userId;
	}
	protected void drawFirstFrame(String userId){
		if (_roomStatusListener!=null){
			_roomStatusListener.roomStatusChanged(_roomId, userId, true, true, HDEvent.HD_EVENT_FIRST_VIDEO_FRAME);
		}
	}
	/**
	 * Only the two AudioRecord codes handled here get their own events; any other code is reported
	 * as HD_EVENT_UNKNOWN_ERROR.
	 */
	protected void audioRecordErr(int firstErrCode){
		HDEvent currentEvent;
		switch (firstErrCode) {
		case AudioRecord.ERROR_BAD_VALUE:
			currentEvent=HDEvent.HD_EVENT_AUDIO_RECORD_ERROR_BAD_VALUE;
			break;
		case AudioRecord.ERROR_INVALID_OPERATION:
			currentEvent=HDEvent.HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION;
			break;
		default:
			currentEvent=HDEvent.HD_EVENT_UNKNOWN_ERROR;
			break;
		}
		if (_roomStatusListener!=null){
			_roomStatusListener.roomStatusChanged(_roomId, _userId, false, false, currentEvent);
		}
	}
	@Override
	public void run() {
		HDMediaModule.getInstance().getAllStatus();
		checkNetStatus();
	}
	private native void checkNetStatus();
	
}
