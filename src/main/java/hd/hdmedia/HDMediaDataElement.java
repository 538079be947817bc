/*
 * Wraps one packet's bytes and timestamp with a read position, so a consumer can take the packet
 * in pieces; copyData moves _readPos forward and getDataLength reports the rest.
 */
package hd.hdmedia;

import java.util.Arrays;

/**
 * One buffered audio packet or video frame with its timestamp, read from the front in parts.
 */
class HDMediaDataElement {
    private byte[] _data;
    private long _timeStamp;
    private int _readPos;

    public HDMediaDataElement(byte[] data, long timeStamp) {
        _data = data;
        _timeStamp = timeStamp;
        _readPos = 0;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }

    /**
     * What is left unread.
     */
    public int getDataLength() {
        return _data.length - _readPos;
    }

    /**
     * Returns the next length unread bytes and moves past them; 0 returns all that is left.
     */
    public byte[] copyData(int length) {
        if (length == 0) {
            length = getDataLength();
        }
        // With 640 bytes, copyData(200) twice returns bytes 0-199 and 200-399, and copyData(0)
        // then returns the last 240.
        byte[] part = Arrays.copyOfRange(_data, _readPos, _readPos + length);
        _readPos += length;
        return part;
    }
}
