/*
 * Creates one random UUID string with the instance made at class load and returns that same value
 * on every call.
 */
package hd.hdmedia;

import java.util.UUID;

/**
 * One random UUID for the process, sent with every status point.
 */
class HDUuidHelper {
    private static HDUuidHelper _uuidHelper = new HDUuidHelper();
    private String _uuidString;

    private HDUuidHelper() {
        _uuidString = UUID.randomUUID().toString();
    }

    public static HDUuidHelper getInstance() {
        synchronized (HDUuidHelper.class) {
            if (_uuidHelper == null) {
                _uuidHelper = new HDUuidHelper();
            }
        }
        return _uuidHelper;
    }

    public String getUuidString() {
        return _uuidString;
    }
}
