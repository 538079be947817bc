/*
 * Captures camera preview frames and hands them, cropped and repacked, to one listener with a
 * timestamp. startRecord opens the camera, sets the raw preview size and NV21, attaches an
 * off-screen SurfaceTexture and installs a preview callback; each frame goes through cutFrame to
 * the listener set by addListener. stopRecord undoes this. Both are synchronized and check
 * _camera, so a repeated start or stop does nothing.
 */
package hd.hdmedia;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

/**
 * Singleton camera capture. Each NV21 preview frame of videoRawWidth x videoRawHeight is cut to
 * outWidth x outHeight at xPos,yPos and handed on as planar YUV 4:2:0 (Y, then U, then V).
 */
public class HDVideoRecorder {
    /**
     * The crop must fit: xPos rounded to even plus outWidth at most videoRawWidth, and likewise
     * for height, or arraycopy throws. The defaults cut 320 x 240 from the top-left of 640 x 480.
     */
    public int videoRawWidth = 640;
    public int videoRawHeight = 480;
    public int outWidth = 320;
    public int outHeight = 240;
    public int xPos = 0;
    public int yPos = 0;

    private static HDVideoRecorder _HDVideoRecord = new HDVideoRecorder();
    Camera _camera;
    private SurfaceTexture _surfaceTexture;
    private HDVideoRecordDataCallback _callback;
    private long startTime;

    private HDVideoRecorder() {
    }

    public static HDVideoRecorder getInstance() {
        synchronized (HDVideoRecorder.class) {
            if (_HDVideoRecord == null) {
                _HDVideoRecord = new HDVideoRecorder();
            }
        }
        return _HDVideoRecord;
    }

    public void addListener(HDVideoRecordDataCallback callback) {
        _callback = callback;
    }

    public synchronized void startRecord() throws Exception {
        if (_camera != null) {
            Log.e("wz-startRecord", "camera is open some thing err");
            return;
        }
        // Camera.open() with no argument opens the first back-facing camera.
        _camera = Camera.open();
        Camera.Parameters parameters = _camera.getParameters();
        parameters.setPreviewSize(videoRawWidth, videoRawHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        _camera.setParameters(parameters);
        // The preview needs a target; frames are taken from the preview callback.
        _surfaceTexture = new SurfaceTexture(10);
        _camera.setPreviewTexture(_surfaceTexture);
        // As for audio, the first frame fixes the time origin.
        startTime = -1;
        _camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                long nowTime = System.currentTimeMillis();
                if (startTime < 0) {
                    startTime = nowTime;
                }
                if (_callback != null) {
                    // Milliseconds since the first frame times 1000, so a frame 20 ms after the
                    // first is stamped 20000.
                    _callback.videoRecordDataCallback(cutFrame(data), (nowTime - startTime) * 1000);
                }
            }
        });
        _camera.startPreview();
    }

    public synchronized void stopRecord() {
        if (_camera == null) {
            return;
        }
        // The callback is cleared before the preview stops, so no frame reaches the listener after
        // stopRecord.
        _camera.setPreviewCallback(null);
        _camera.stopPreview();
        _camera.release();
        _camera = null;
        _surfaceTexture.release();
        _surfaceTexture = null;
    }

    /**
     * NV21 holds the Y plane, then V and U interleaved at half resolution; the cut starts at an
     * even position so that the chroma samples stay with their pixels.
     */
    private byte[] cutFrame(byte[] nv21) {
        // Odd positions round down, so xPos 3 starts at column 2.
        int x = xPos / 2 * 2;
        int y = yPos / 2 * 2;
        int ySize = outWidth * outHeight;
        byte[] yuv = new byte[ySize * 3 / 2];
        for (int row = 0; row < outHeight; row++) {
            // Each out row copies outWidth luma bytes from the raw row y + row, starting at column
            // x.
            System.arraycopy(nv21, (y + row) * videoRawWidth + x, yuv, row * outWidth, outWidth);
        }
        int vu = videoRawWidth * videoRawHeight;
        int out = ySize;
        for (int row = 0; row < outHeight / 2; row++) {
            // Each chroma row in NV21 holds videoRawWidth bytes (width / 2 V,U pairs), and out row
            // r uses raw chroma row y / 2 + r.
            int in = vu + (y / 2 + row) * videoRawWidth + x;
            for (int col = 0; col < outWidth / 2; col++, out++) {
                // U is the odd byte of each pair and V the even one. With an 8 x 6 raw frame cut 4
                // x 2 at 2,2, in = 48 + 8 + 2 = 58, so U is bytes 59, 61 and V is bytes 58, 60.
                yuv[out] = nv21[in + 2 * col + 1];
                // V follows U, ySize / 4 bytes further on.
                yuv[out + ySize / 4] = nv21[in + 2 * col];
            }
        }
        return yuv;
    }

    public interface HDVideoRecordDataCallback {
        public void videoRecordDataCallback(byte[] data, long time);
    }
}
