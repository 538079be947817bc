/*
 * Sets up publish messaging through native code. The user ID, the config server list and the
 * listened rooms are handed to the native layer. Messages arriving for a listened room come back
 * through onNetPublish to a single listener.
 */
package hd.hdmedia;

import android.util.Log;

import java.util.ArrayList;

/*
 * JNI 平台
 * */
public class HDPublishHelper {

    private static HDPublishHelper     _hdPublishHelper = new HDPublishHelper();
    private String                     _appId;
    private String                     _appIdAes;
    private HDPublishListener          _listener;

    private HDPublishHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
    }
    public static HDPublishHelper getInstance() {

        synchronized (HDPublishHelper.class) {
            if (_hdPublishHelper == null) {
                _hdPublishHelper = new HDPublishHelper();
            }
        }

        return _hdPublishHelper;
    }

    //设定用户ID
    public void setPublishUserId(String userId) throws IllegalArgumentException
    {
        // A null user ID is rejected before it reaches the native layer.
        if (userId != null)
        {
            HDNetHelper.getInstance().setMyId(userId);
        }
        else
        {
            throw new IllegalArgumentException("userId is null");
        }
    }

    //设定配置服务器地址，可以多个
    public void setPublishConfigAddrs(ArrayList<String> configAddrs) throws IllegalArgumentException
    {
        if (configAddrs != null && configAddrs.size() >= 1)
        {
            String realConfigAddrs = "";
            for (int i = 0;i < configAddrs.size();i++)
            {
                // The separator follows every entry, including the last: ["a", "b"] becomes
                // "a$$$$b$$$$".
                realConfigAddrs = realConfigAddrs + configAddrs.get(i) + "$$$$";
            }
            this.setConfigAddr(realConfigAddrs);
        }
        else
        {
            throw new IllegalArgumentException("configAddrs is null || empty");
        }
    }

    //设定监听room，可以多个房间以$$$$为分割端
    public void setPublishListenRooms(ArrayList<String> roomList)
    {
        // A null or empty list clears listening rather than throwing, unlike
        // setPublishConfigAddrs.
        if (roomList != null && roomList.size() >= 1)
        {
            String realRoomList = "";
            for (int i = 0;i < roomList.size();i++)
            {
                realRoomList = realRoomList + roomList.get(i) + "$$$$";
            }
            this.setListenRoom(realRoomList);
        }
        else
        {
            this.clearListen();
        }
    }

    //设定广播消息监听器
    public void setPublishListener(HDPublishListener listener)
    {
        this._listener = listener;
    }
    protected void onNetPublish(byte[] data, String userId, String room)
    {
        Log.d("wz-publish", "on net publish from room " + room);

        if (_listener != null)
        {
            // The argument order changes from (data, user, room) to (room, user, data); with no
            // listener set, the message is only logged.
            _listener.onPublish(room, userId, data);
        }
    }
    protected native void setConfigAddr(String config);
    protected native void setListenRoom(String room);
    protected native void clearListen();

    //广播监听接口
    public interface HDPublishListener
    {
        public void onPublish(String room, String userID, byte[] data);
    }
}
