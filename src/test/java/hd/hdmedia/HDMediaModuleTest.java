/*
 * Runs the library end to end under Robolectric against a local server process that prints one
 * line for each event it handles. The tests wait on those lines or on packets the server forwards
 * to the peer socket. startServer launches the server once for the class and joins the peer as
 * bob, and each test runs init and joinRoom as alice again. Helpers make real packets with the
 * library's own encoders, send them in the server's packet layout, and watch the results: non-zero
 * AudioTrack bytes and the renderer's Y buffer.
 */
package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The jobs as an app runs them, against the stand-in server (stubs/HDStandInServer.java) on a free
 * loopback port. The test's own socket is a second member of room1 and speaks for other users.
 */
@RunWith(RobolectricTestRunner.class)
public class HDMediaModuleTest {
    private static Process server;
    private static int port;
    /**
     * A CopyOnWriteArrayList, because the reader thread appends while tests search it.
     */
    private static final List<String> serverLines = new CopyOnWriteArrayList<>();
    private static DatagramSocket peer;
    private final HDMediaModule module = HDMediaModule.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 finds a free port, and the socket closes so the server can bind that
        // port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // The java launcher runs the single source file directly and gets the port and
        // configuration file as arguments; error output is merged into the lines read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HDStandInServer.java",
                String.valueOf(port), "stubs/config.json").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    serverLines.add(line);
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        waitFor("server started", () -> serverLines.contains("listening on " + port));
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 200 ms timeout lets receive loops check their deadlines between packets.
        peer.setSoTimeout(200);
        // A packet is header lines ended by newlines, then the payload. J with a user and a room
        // joins the peer, with no payload.
        send("J\nbob\nroom1\n", new byte[0]);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        peer.close();
    }

    @Before
    public void joinRoom() {
        // init runs again for each test, so the server's configuration replaces any value an
        // earlier test changed.
        module.init("app1", "127.0.0.1:" + port);
        module.joinRoom("room1", "alice");
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void send(String head, byte[] payload) throws Exception {
        // copyOf pads to the full length and the payload fills the tail. The header's char count
        // serves as its byte count, which holds for the ASCII headers used here.
        byte[] packet = Arrays.copyOf(head.getBytes(StandardCharsets.UTF_8), head.length() + payload.length);
        System.arraycopy(payload, 0, packet, head.length(), payload.length);
        peer.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
    }

    /** A 440 Hz tone, 16-bit mono at 16000 Hz. */
    private static byte[] tone(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // Amplitude 8000 of 32767, written low byte first as 16-bit little-endian PCM.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Packets that the library's own encoder makes for another user's stream ID. */
    private List<byte[]> encodeAudio(String user, int packets) {
        List<byte[]> out = new ArrayList<>();
        HDAudioCodecNativeHelper codec = HDAudioCodecNativeHelper.getInstance();
        // The encoder runs under the other user's ID, and its callback collects each packet it
        // produces.
        codec.newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, user, "room1",
                module._audioBitRate, new HDAudioCodecNativeHelper.audioCodecNativeCallback() {
                    public void audioNativeEncodeCallback(byte[] data, long time, String streamId) {
                        out.add(data);
                    }

                    public void audioNativeDecodeCallback(byte[] data, long time, String streamId) {
                    }
                }, module._videoBitRate, module._audioPacketSize);
        // All the PCM goes in one push; for 60 packets that is 38400 bytes, 1.2 s at 32000 bytes
        // per second.
        codec.pushData(tone(packets * module._audioPacketSize), 0, user);
        // Deleting the encoder frees the ID for the decoder that startPlay creates.
        codec.delCodecProcess(user);
        return out;
    }

    /** Grey frames (luma 200) of the module's video size. */
    private List<byte[]> encodeVideo(String user, int frames) {
        List<byte[]> out = new ArrayList<>();
        int lumaSize = module._videoWidth * module._videoHeight;
        byte[] frame = new byte[lumaSize * 3 / 2];
        // Luma 200 and neutral chroma 128 give the grey that showsGrey looks for.
        Arrays.fill(frame, 0, lumaSize, (byte) 200);
        Arrays.fill(frame, lumaSize, frame.length, (byte) 128);
        HDVideoCodecNativeHelper codec = HDVideoCodecNativeHelper.getInstance();
        codec.newCodecProcess(HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, module._videoWidth,
                module._videoHeight, user, module._videoBitRate, new HDVideoCodecNativeHelper.videoCodecNativeCallback() {
                    public void videoNativeEncodeCallback(byte[] data, long time, boolean iframe, String streamId) {
                        out.add(data);
                    }

                    public void videoNativeDecodeCallback(byte[] data, long time, String streamId) {
                    }
                });
        for (int i = 0; i < frames; i++) {
            codec.pushData(frame, i * 100000L, user);
        }
        codec.delCodecProcess(user);
        return out;
    }

    /** Sends another user's stream as the server would get it: a frame every sixth audio packet. */
    private void sendStream(String user, List<byte[]> audio, List<byte[]> video) throws Exception {
        // With 60 packets and 10 frames the loop runs i = 0..59 and sends frames at i = 0, 6, ...,
        // 54, one every 120 ms of audio.
        for (int i = 0; i < Math.max(audio.size(), video.size() * 6); i++) {
            if (i < audio.size()) {
                send("A\n" + user + "\n" + i * 20000 + "\n", audio.get(i));
            }
            if (i % 6 == 0 && i / 6 < video.size()) {
                // The fourth header line marks a key frame, and only the first frame is one.
                send("V\n" + user + "\n" + i * 20000 + "\n" + (i == 0 ? 1 : 0) + "\n", video.get(i / 6));
            }
        }
    }

    private static AtomicBoolean listenForSound() {
        AtomicBoolean sound = new AtomicBoolean();
        // The players write zero bytes when their queue is empty, so any non-zero byte means
        // decoded audio reached a track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data) {
                if (b != 0) {
                    sound.set(true);
                }
            }
        });
        return sound;
    }

    private static boolean showsGrey(GLFrameRenderer renderer) {
        // The Y buffer starts zeroed, so its middle byte passes 150 only once a decoded grey frame
        // (about 200) has been copied in.
        return renderer._y != null && (renderer._y.get(renderer._y.capacity() / 2) & 0xff) > 150;
    }

    private List<String> listenForEvents() {
        List<String> events = new CopyOnWriteArrayList<>();
        module.setRoomStatusListener((roomId, userId, isSuccess, isVideo, event) -> events.add(roomId + " " + userId + " " + event));
        return events;
    }

    @Test
    public void initAppliesTheServersConfigurationAndAMalformedOneKeepsTheKeysBeforeTheFault() {
        HDVideoRecorder recorder = HDVideoRecorder.getInstance();
        // These values come from the server's configuration and replace the module defaults; the
        // recorder's crop is set from it too.
        assertEquals(24000, module._audioBitRate);
        assertEquals(250000, module._videoBitRate);
        assertEquals(640, module._audioPacketSize);
        assertEquals(240, module._videoWidth);
        assertEquals(176, module._videoHeight);
        assertEquals(0.3f, module._audioPlayLatency, 0);
        assertEquals(1.5f, module._audioMaxLatency, 0);
        assertEquals(0.25f, module._videoPlayLatency, 0);
        assertEquals(1.2f, module._videoMaxLatency, 0);
        assertArrayEquals(new int[] {640, 480, 240, 176, 16, 32}, new int[] {recorder.videoRawWidth,
                recorder.videoRawHeight, recorder.outWidth, recorder.outHeight, recorder.xPos, recorder.yPos});

        // A non-numeric cutWidth stops the parse: audioBitRate before it changes, and the video
        // size stays as it was.
        HDMediaConfigHelper.getInstance().onConfig("{\"audioBitRate\":1000,\"cutWidth\":\"wide\",\"cutHeight\":96}");
        assertEquals(1000, module._audioBitRate);
        assertEquals(240, module._videoWidth);
        assertEquals(176, module._videoHeight);
    }

    @Test
    public void joinRoomAndChangeRoomReachTheServer() throws Exception {
        waitFor("join", () -> serverLines.contains("join alice room1"));
        module.changeRoom("room2");
        waitFor("room change", () -> serverLines.contains("join alice room2"));
    }

    @Test
    public void publishSendsOwnAudioAndVideoToTheOtherMembers() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // 16000 Hz 16-bit mono is 32 bytes per ms, so a 640-byte read sleeps 20 ms, as
                    // a real microphone would take.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                }
                System.arraycopy(tone(size), 0, data, offset, size);
                return size;
            }
        });
        module.startPublish();
        boolean audio = false;
        boolean keyFrame = false;
        byte[] buffer = new byte[65536];
        long end = System.currentTimeMillis() + 10000;
        while (!(audio && keyFrame) && System.currentTimeMillis() < end) {
            // Each pass feeds a blank 640 x 480 NV21 frame, so the encoder keeps producing video
            // until a key frame is seen.
            shadowOf(HDVideoRecorder.getInstance()._camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                peer.receive(packet);
                String head = new String(buffer, 0, Math.min(packet.getLength(), 64), StandardCharsets.ISO_8859_1);
                audio |= head.startsWith("A\nalice\n");
                // Packets reach the peer as bob, the other member of room1.
                keyFrame |= head.startsWith("V\nalice\n") && head.split("\n")[3].equals("1");
            } catch (SocketTimeoutException e) {
            }
        }
        module.stopPublish();
        assertTrue(audio);
        assertTrue(keyFrame);
    }

    @Test
    public void playsAStreamWithVideo() throws Exception {
        List<byte[]> audio = encodeAudio("bob", 60);
        List<byte[]> video = encodeVideo("bob", 10);
        List<String> events = listenForEvents();
        AtomicBoolean sound = listenForSound();
        module.startPlay("bob", new GLSurfaceView(RuntimeEnvironment.getApplication()), 4f / 3, false);
        sendStream("bob", audio, video);
        // startPlay chose the video path, since a surface view was given.
        GLFrameRenderer renderer = module._streamMap.get("bob")._videoPlayer.getRender();
        waitFor("picture", () -> showsGrey(renderer));
        waitFor("first frame event", () -> events.contains("room1 bob HD_EVENT_FIRST_VIDEO_FRAME"));
        waitFor("sound", sound::get);
        // The GL callbacks are called directly: a 640 x 360 view at 4/3 gives a 480 x 360 viewport
        // at x 80.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.onDrawFrame(null);
        module.stopPlay("bob");
        assertFalse(module._streamMap.containsKey("bob"));
    }

    @Test
    public void playsAVideoOnlyStreamAsItComes() throws Exception {
        List<byte[]> video = encodeVideo("carol", 3);
        List<String> events = listenForEvents();
        // Aspect ratio 0 fills the whole view.
        module.startPlay("carol", new GLSurfaceView(RuntimeEnvironment.getApplication()), 0, true);
        // Three frames go out at i = 0, 6 and 12, with no audio.
        sendStream("carol", new ArrayList<>(), video);
        GLFrameRenderer renderer = module._streamMap.get("carol")._videoPlayer.getRender();
        waitFor("picture", () -> showsGrey(renderer));
        waitFor("first frame event", () -> events.contains("room1 carol HD_EVENT_FIRST_VIDEO_FRAME"));
        module.stopPlay("carol");
    }

    @Test
    public void playsAnAudioOnlyStream() throws Exception {
        List<byte[]> audio = encodeAudio("dave", 10);
        AtomicBoolean sound = listenForSound();
        module.startPlay("dave", null, 0, false);
        sendStream("dave", audio, new ArrayList<>());
        waitFor("sound", sound::get);
        module.stopPlay("dave");
    }

    @Test
    public void dropsDataOfUnknownStreamsAndAudioOfStreamsNotPlaying() {
        byte[] video = encodeVideo("eve", 1).get(0);
        byte[] audio = encodeAudio("eve", 1).get(0);
        List<String> decoded = new CopyOnWriteArrayList<>();
        HDVideoCodecNativeHelper.getInstance().newCodecProcess(HDVideoCodecNativeHelper.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE,
                module._videoWidth, module._videoHeight, "eve", 0, new HDVideoCodecNativeHelper.videoCodecNativeCallback() {
                    public void videoNativeEncodeCallback(byte[] data, long time, boolean iframe, String streamId) {
                    }

                    public void videoNativeDecodeCallback(byte[] data, long time, String streamId) {
                        decoded.add("video");
                    }
                });
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                16000, "eve", "room1", 0, new HDAudioCodecNativeHelper.audioCodecNativeCallback() {
                    public void audioNativeEncodeCallback(byte[] data, long time, String streamId) {
                    }

                    public void audioNativeDecodeCallback(byte[] data, long time, String streamId) {
                        decoded.add("audio");
                    }
                }, 0, 640);
        HDNetHelper net = HDNetHelper.getInstance();
        // With no entry in the module's map, both packets are dropped before decoding.
        net.onNetVideo(video, 0, "eve");
        net.onNetAudio(audio, 0, "eve", false);
        assertEquals(new ArrayList<>(), decoded);
        // As startPlay leaves it before its player runs.
        module._streamMap.put("eve", new HDStreamElement("eve"));
        // With the entry at NOTPLAY, the video is decoded but the audio is still dropped.
        net.onNetVideo(video, 0, "eve");
        net.onNetAudio(audio, 0, "eve", false);
        module._streamMap.remove("eve");
        HDVideoCodecNativeHelper.getInstance().delCodecProcess("eve");
        HDAudioCodecNativeHelper.getInstance().delCodecProcess("eve");
        assertEquals(Arrays.asList("video"), decoded);
    }

    /** Chunks as the source hands them out every 20 ms: each byte is the chunk's number. */
    private static void recordFromSource(int errorAfter) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts chunks across reads, so each chunk's bytes carry its number, starting at 1.
            int chunk = 0;

            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                // errorAfter 2 hands out chunks 1 and 2 and fails the third read; -1 never fails.
                if (chunk == errorAfter) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                Arrays.fill(data, offset, offset + size, (byte) ++chunk);
                return size;
            }
        });
    }

    @Test
    public void recordsTheMicrophoneInChunksTimedFromZero() throws Exception {
        recordFromSource(-1);
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        List<Long> times = new CopyOnWriteArrayList<>();
        HDAudioRecorder recorder = HDAudioRecorder.getInstance(16000);
        recorder.addListener((data, dataLength, time) -> {
            chunks.add(Arrays.copyOf(data, dataLength));
            times.add(time);
        });
        recorder.startRecord();
        waitFor("three chunks", () -> chunks.size() >= 3);
        recorder.stopRecord();
        // The bytes show chunks arrive in order, and times start at 0 and come in whole
        // milliseconds times 1000.
        assertEquals(1, chunks.get(0)[0]);
        assertEquals(3, chunks.get(2)[chunks.get(2).length - 1]);
        assertEquals(0L, (long) times.get(0));
        assertTrue(times.get(2) >= 30000 && times.get(2) % 1000 == 0);

        // A stop right after the start ends the new recording, even before its thread runs.
        java.lang.reflect.Field lock = HDAudioRecorder.class.getDeclaredField("_recLock");
        lock.setAccessible(true);
        ((ReentrantLock) lock.get(recorder)).lock();
        // The held lock keeps the new recording's thread from running until after stopRecord.
        recorder.startRecord();
        recorder.stopRecord();
        ((ReentrantLock) lock.get(recorder)).unlock();
        Thread.sleep(100);
        // No chunk arrives over 100 ms, so the stopped recording never produced data.
        int count = chunks.size();
        Thread.sleep(100);
        assertEquals(count, chunks.size());
    }

    @Test
    public void aMicrophoneReadErrorEndsRecordingAndReachesTheListener() throws Exception {
        List<String> events = listenForEvents();
        recordFromSource(2);
        HDAudioRecorder recorder = HDAudioRecorder.getInstance(16000);
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        recorder.addListener((data, dataLength, time) -> chunks.add(data));
        recorder.startRecord();
        waitFor("error event", () -> events.contains("room1 alice HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION"));
        Thread.sleep(100);
        // Exactly the two chunks before the failed read reached the listener.
        assertEquals(2, chunks.size());
        // ERROR_BAD_VALUE and any other code map to their own events, and they arrive in call
        // order.
        HDRoomStatusHelper.getInstance().audioRecordErr(AudioRecord.ERROR_BAD_VALUE);
        HDRoomStatusHelper.getInstance().audioRecordErr(AudioRecord.ERROR);
        assertEquals(Arrays.asList("room1 alice HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION",
                "room1 alice HD_EVENT_AUDIO_RECORD_ERROR_BAD_VALUE", "room1 alice HD_EVENT_UNKNOWN_ERROR"), events);
        // The error released the recorder: a new start records again.
        recordFromSource(-1);
        recorder.startRecord();
        waitFor("recording again", () -> chunks.size() > 2);
        recorder.stopRecord();
    }

    @Test
    public void cutsCameraFramesToPlanarYuv() throws Exception {
        HDVideoRecorder recorder = HDVideoRecorder.getInstance();
        // A small frame makes the byte positions easy to check, since each byte below holds its
        // own index.
        recorder.videoRawWidth = 8;
        recorder.videoRawHeight = 6;
        recorder.outWidth = 4;
        recorder.outHeight = 2;
        recorder.xPos = 2;
        recorder.yPos = 2;
        List<byte[]> frames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        recorder.addListener((data, time) -> {
            frames.add(data);
            times.add(time);
        });
        recorder.startRecord();
        byte[] nv21 = new byte[8 * 6 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) i;
        }
        shadowOf(recorder._camera).invokePreviewCallback(nv21);
        // The 20 ms gap makes the second timestamp about 20000, and the assertion allows slack
        // down to 10000.
        Thread.sleep(20);
        shadowOf(recorder._camera).invokePreviewCallback(nv21);
        recorder.stopRecord();
        // Y rows 2 and 3 from column 2, then U and V from the chroma row that covers them.
        assertArrayEquals(new byte[] {18, 19, 20, 21, 26, 27, 28, 29, 59, 61, 58, 60}, frames.get(0));
        assertEquals(0L, (long) times.get(0));
        assertTrue(times.get(1) >= 10000);
    }

    @Test
    public void routesAudioToABluetoothHeadsetOnceScoConnects() throws Exception {
        recordFromSource(-1);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // With SCO available, the recorder registers a receiver for the SCO state.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        HDAudioRecorder recorder = HDAudioRecorder.getInstance(16000);
        HDAudioRecorder.SetMainActivity(activity);
        recorder.startRecord();
        Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // One receiver after a start, and still one after a stop and a new start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
        recorder.stopRecord();
        recorder.startRecord();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
        // A state short of connected restarts SCO a second later without holding up the main thread.
        activity.sendBroadcast(new Intent(sco).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        long before = System.currentTimeMillis();
        // idle returns in under a second, so the restart is posted with a delay rather than slept
        // on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - before < 1000);
        // Advancing the main looper by a second runs the delayed restart.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        HDAudioRecorder.UnsetActivity();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
        recorder.stopRecord();

        HDAudioRecorder.SetMainActivity(activity);
        recorder.startRecord();
        activity.sendBroadcast(sco.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // A connected state turns SCO on and sets communication mode.
        assertTrue(audioManager.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        HDAudioRecorder.UnsetActivity();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
        recorder.stopRecord();
    }

    @Test
    public void deliversBroadcastsOfListenedRoomsOnly() throws Exception {
        HDPublishHelper publish = HDPublishHelper.getInstance();
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        publish.setPublishUserId("alice");
        publish.setPublishConfigAddrs(new ArrayList<>(Arrays.asList("127.0.0.1:" + port)));
        publish.setPublishListener((room, userID, data) -> messages.add(room + " " + userID + " " + new String(data, StandardCharsets.UTF_8)));
        publish.setPublishListenRooms(new ArrayList<>(Arrays.asList("r1", "r2")));
        // Gives the change of listened rooms time to take effect before packets are sent.
        Thread.sleep(200);
        // A P packet is a broadcast from zed; r3 is not listened to, so the first message seen
        // must be the one for r1.
        send("P\nzed\nr3\n", "not listened".getBytes(StandardCharsets.UTF_8));
        send("P\nzed\nr1\n", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("r1 zed hello", messages.poll(5, TimeUnit.SECONDS));
        publish.setPublishListenRooms(new ArrayList<>());
        Thread.sleep(200);
        send("P\nzed\nr1\n", "after clearing".getBytes(StandardCharsets.UTF_8));
        // After the listen list is cleared, nothing arrives within half a second.
        assertNull(messages.poll(500, TimeUnit.MILLISECONDS));

        // A null user ID or a null or empty address list is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> publish.setPublishUserId(null));
        assertThrows(IllegalArgumentException.class, () -> publish.setPublishConfigAddrs(null));
        assertThrows(IllegalArgumentException.class, () -> publish.setPublishConfigAddrs(new ArrayList<>()));
    }

    @Test
    public void monitoringSendsTheStatusPointsOfEachStream() throws Exception {
        // Without a view this is an audio-only stream, so its video frame count is reported as 0.
        module.startPlay("frank", null, 0, false);
        module.startMonitor("127.0.0.1:" + port);
        // Each metric line carries the played and own user IDs, the app ID and the process UUID.
        waitFor("status points", () -> serverLines.stream().anyMatch(line -> line.startsWith("metric ")
                && line.contains("\"play_user_id\":\"frank\"") && line.contains("\"my_user_id\":\"alice\"")
                && line.contains("\"app_id\":\"app1\"") && line.contains("\"uuid\":\"" + HDUuidHelper.getInstance().getUuidString())));
        waitFor("heartbeat", () -> serverLines.contains("heartbeat alice"));
        module.stopMonitor();
        module.stopPlay("frank");
        long points = serverLines.stream().filter(line -> line.startsWith("metric ")).count();
        // After stopMonitor, a status point set directly sends nothing.
        HDRoomStatusHelper.getInstance().setStatusPoints("after.stop", 1, "alice", "frank", "room1", "app1");
        Thread.sleep(300);
        assertEquals(points, serverLines.stream().filter(line -> line.startsWith("metric ")).count());

        // Monitoring starts again after a stop.
        long heartbeats = serverLines.stream().filter(line -> line.equals("heartbeat alice")).count();
        // A second startMonitor after a stop sends heartbeats again.
        module.startMonitor("127.0.0.1:" + port);
        waitFor("heartbeat again", () -> serverLines.stream().filter(line -> line.equals("heartbeat alice")).count() > heartbeats);
        module.stopMonitor();
    }
}
