/*
 * Keeps the latest frame as three byte buffers and draws it when the view asks. update(width,
 * height) sizes the Y, U and V buffers, and update(y, u, v) copies a frame into them and requests
 * a render. On the GL thread, onDrawFrame uploads each buffer as a one-channel texture under the
 * same lock and draws a full-viewport quad whose shader makes RGB. onSurfaceCreated must run
 * before any draw, since it builds the program and the three texture names; onSurfaceChanged sets
 * the letterboxed viewport.
 */
package hd.hdmedia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws planar YUV 4:2:0 frames on a GLSurfaceView: the three planes are textures that a shader
 * turns into RGB, letterboxed to the aspect ratio. It renders only when a frame is updated.
 */
class GLFrameRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;"
            + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }";
    /**
     * Luma loses 0.0625 and is scaled by 1.164, and chroma is centred on 0.5. A grey pixel of Y
     * 200 and U, V 128 gives (200/255 - 0.0625) * 1.164, about 0.84, in each channel.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTexCoord;"
            + "uniform sampler2D yTex; uniform sampler2D uTex; uniform sampler2D vTex;"
            + "void main() { float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);"
            + " float u = texture2D(uTex, vTexCoord).r - 0.5; float v = texture2D(vTex, vTexCoord).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
    // A quad as a triangle strip, and where it reads the textures (row 0 at the top).
    private static final float[] VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Pairs match VERTICES by index, so vertex (-1, 1), the top-left corner, reads (0, 0), the
     * first byte of each plane.
     */
    private static final float[] TEX_COORDS = {0, 1, 1, 1, 0, 0, 1, 0};

    private GLSurfaceView _targetSurface;
    private float _aspectRatio;
    private int _videoWidth;
    private int _videoHeight;
    /**
     * These stay null until the first update(width, height), and onDrawFrame then draws only
     * black; the tests read _y directly.
     */
    ByteBuffer _y;
    ByteBuffer _u;
    ByteBuffer _v;
    private int _program;
    /**
     * Texture names in the order Y, U, V; uploadPlane also uses the index as the texture unit.
     */
    private int[] _textures = new int[3];
    /**
     * floatBuffer makes direct, native-order buffers because glVertexAttribPointer reads these
     * floats from client memory at draw time.
     */
    private FloatBuffer _vertices = floatBuffer(VERTICES);
    private FloatBuffer _texCoords = floatBuffer(TEX_COORDS);

    public GLFrameRenderer(GLSurfaceView surface, float aspectRatio) {
        _targetSurface = surface;
        _aspectRatio = aspectRatio;
        // GLSurfaceView needs the client version before setRenderer and the render mode after it.
        // With RENDERMODE_WHEN_DIRTY, a draw happens only on requestRender or a surface change.
        _targetSurface.setEGLContextClientVersion(2);
        _targetSurface.setRenderer(this);
        _targetSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread whenever a new EGL context is made, so the program and textures
        // are rebuilt for that context.
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        GLES20.glGenTextures(3, _textures, 0);
        // Chroma rows of an odd half width are not 4-byte aligned.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // GLES2 samples non-power-of-two textures such as 320 x 240 only without mipmaps and with
        // CLAMP_TO_EDGE, and these settings meet both conditions.
        for (int texture : _textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * The viewport keeps the aspect ratio (width / height) and is centred; 0 or less fills the view.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        int viewWidth = width;
        int viewHeight = height;
        // A 640 x 360 view at 4/3 is wider than 360 * 4/3 = 480, so it draws 480 x 360. A 320 x
        // 480 view is not, so it draws 320 x 240.
        if (_aspectRatio > 0) {
            if (width > height * _aspectRatio) {
                viewWidth = (int) (height * _aspectRatio);
            } else {
                viewHeight = (int) (width / _aspectRatio);
            }
        }
        // Half the unused space goes on each side, so the 480 x 360 case starts at x 80, y 0.
        GLES20.glViewport((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // This is the same lock that update(byte[]...) copies under, so an upload never reads a
        // half-copied frame.
        synchronized (this) {
            if (_y == null) {
                return;
            }
            // The program must be in use before uploadPlane, because glUniform1i sets the sampler
            // units on the current program.
            GLES20.glUseProgram(_program);
            uploadPlane(0, "yTex", _y, _videoWidth, _videoHeight);
            // Chroma planes are half width and half height, so a 320 x 240 frame gives two 160 x
            // 120 textures.
            uploadPlane(1, "uTex", _u, _videoWidth / 2, _videoHeight / 2);
            uploadPlane(2, "vTex", _v, _videoWidth / 2, _videoHeight / 2);
        }
        // The attribute state does not touch the frame buffers, so it is set outside the lock.
        int position = GLES20.glGetAttribLocation(_program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(_program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, _vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, _texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Sizes the planes; a frame of another size starts black again.
     */
    public synchronized void update(int width, int height) {
        // A call with the same size keeps the buffers and the last frame. A new size, or no
        // buffers yet, allocates zeroed ones.
        if (width != _videoWidth || height != _videoHeight || _y == null) {
            _videoWidth = width;
            _videoHeight = height;
            // For 320 x 240 this gives 76800 bytes of Y and 19200 each of U and V.
            _y = ByteBuffer.allocate(width * height);
            _u = ByteBuffer.allocate(width * height / 4);
            _v = ByteBuffer.allocate(width * height / 4);
        }
    }

    /**
     * Keeps a copy of the frame and asks the view to draw it.
     */
    public void update(byte[] y, byte[] u, byte[] v) {
        // update(width, height) must have run first. Each array must hold at least its buffer's
        // capacity, and any bytes past it are ignored.
        synchronized (this) {
            _y.clear();
            // flip leaves position 0 and limit at capacity, so glTexImage2D reads the plane from
            // its first byte.
            _y.put(y, 0, _y.capacity()).flip();
            _u.clear();
            _u.put(u, 0, _u.capacity()).flip();
            _v.clear();
            _v.put(v, 0, _v.capacity()).flip();
        }
        // requestRender is called outside the lock, and the draw then happens later on the GL
        // thread.
        _targetSurface.requestRender();
    }

    private void uploadPlane(int unit, String name, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[unit]);
        // GL_LUMINANCE puts each byte into r, g and b, and the shader reads only .r.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, name), unit);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float; native byte order is what GL expects for client arrays.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
