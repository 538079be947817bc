/*
 * Asks native code for configuration from a server and applies a JSON config string to shared
 * settings. onConfig reads each optional key and writes its value into fields of the HDMediaModule
 * and HDVideoRecorder singletons. The values take effect only where those fields are read
 * afterwards.
 */
package hd.hdmedia;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * JNI 平台
 * */
class HDMediaConfigHelper {

    private static HDMediaConfigHelper _hdmediaConfigHelper = new HDMediaConfigHelper();

    /**
     * Loads the native libraries so getConfig can be bound; the instance holds no state of its
     * own.
     */
    private HDMediaConfigHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
    }

    public static HDMediaConfigHelper getInstance() {

        synchronized (HDMediaConfigHelper.class) {
            if (_hdmediaConfigHelper == null) {
                _hdmediaConfigHelper = new HDMediaConfigHelper();
            }
        }

        return _hdmediaConfigHelper;
    }

    /**
     * Native request for configuration from the given server string.
     */
    public native void getConfig(String server);

    /**
     * Every key is optional; an absent key leaves the current field value untouched.
     */
    public void onConfig(String config) {
        JSONObject configJson = null;
        try {
            // Keys are applied one by one in this order, so if a later key fails to parse, the
            // values set before it stay applied.
            configJson = new JSONObject(config);
            if (configJson.has("audioBitRate")) {
                HDMediaModule.getInstance()._audioBitRate = configJson.getInt("audioBitRate");
                Log.d("wz-config","audioBitRate is=" + configJson.getInt("audioBitRate"));

            }
            if (configJson.has("videoRawWidth")) {
                HDVideoRecorder.getInstance().videoRawHeight = configJson.getInt("videoRawWidth");
                Log.d("wz-config","videoRawWidth is=" + configJson.getInt("videoRawWidth"));
            }
            if (configJson.has("videoRawHeight")) {
                HDVideoRecorder.getInstance().videoRawWidth = configJson.getInt("videoRawHeight");
                Log.d("wz-config","videoRawHeight is=" + configJson.getInt("videoRawHeight"));
            }
            // cutWidth sets both the recorder's output width and the module's video width, keeping
            // them equal; cutHeight does the same for the height.
            if (configJson.has("cutWidth")) {
                HDVideoRecorder.getInstance().outWidth = configJson.getInt("cutWidth");
                HDMediaModule.getInstance()._videoWidth = configJson.getInt("cutWidth");
                Log.d("wz-config","cutWidth is=" + configJson.getInt("cutWidth"));
            }
            if (configJson.has("cutHeight")) {
                HDVideoRecorder.getInstance().outHeight = configJson.getInt("cutHeight");
                HDMediaModule.getInstance()._videoHeight = configJson.getInt("cutHeight");
                Log.d("wz-config","cutHeight is=" + configJson.getInt("cutHeight"));
            }
            // cutPosX and cutPosY set the crop origin on the recorder.
            if (configJson.has("cutPosX")) {
                HDVideoRecorder.getInstance().xPos = configJson.getInt("cutPosX");
                Log.d("wz-config","cutPosX is=" + configJson.getInt("cutPosX"));
            }
            if (configJson.has("cutPosY")) {
                HDVideoRecorder.getInstance().yPos = configJson.getInt("cutPosY");
                Log.d("wz-config","cutPosY is=" + configJson.getInt("cutPosY"));
            }
            if (configJson.has("videoBitRate")) {
                HDMediaModule.getInstance()._videoBitRate = configJson.getInt("videoBitRate");
                Log.d("wz-config","videoBitRate is=" + configJson.getInt("videoBitRate"));
            }
            if (configJson.has("audioPacketSize")) {
                HDMediaModule.getInstance()._audioPacketSize = configJson.getInt("audioPacketSize");
                Log.d("wz-config","audioPacketSize is=" + configJson.getInt("audioPacketSize"));
            }
            if (configJson.has("audioPlayLatency")) {
                // Latency values are read as doubles and narrowed to float.
                HDMediaModule.getInstance()._audioPlayLatency = (float)configJson.getDouble("audioPlayLatency");
                Log.d("wz-config","audioPlayLatency is=" + configJson.getDouble("audioPlayLatency"));
            }
            if (configJson.has("audioMaxLatency")) {
                HDMediaModule.getInstance()._audioMaxLatency = (float)configJson.getDouble("audioMaxLatency");
                Log.d("wz-config","audioMaxLatency is=" + configJson.getDouble("audioMaxLatency"));
            }
            if (configJson.has("videoPlayLatency")) {
                HDMediaModule.getInstance()._videoPlayLatency = (float)configJson.getDouble("videoPlayLatency");
                Log.d("wz-config","videoPlayLatency is=" + configJson.getDouble("videoPlayLatency"));
            }
            if (configJson.has("videoMaxLatency")) {
                HDMediaModule.getInstance()._videoMaxLatency = (float)configJson.getDouble("videoMaxLatency");
                Log.d("wz-config","videoMaxLatency is=" + configJson.getDouble("videoMaxLatency"));
            }
        } catch (JSONException e) {
            // On a parse error only the raw string is logged; nothing is rethrown.
            Log.d("wz-config", "errconfig:" + config);
        }
    }
}
