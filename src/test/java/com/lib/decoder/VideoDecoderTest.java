/*
 * Robolectric tests drive VideoDecoder the way the window system would, by firing its
 * SurfaceHolder callbacks and calling InputData, against a shadow "video/avc" decoder. The shadow
 * records the MIME type and size of each configuration and the first byte of each frame it
 * processes, so the one-byte payloads show which frames reached the codec. The tests check
 * callback registration, shared decoder parameters, start and restart on key frames, dropping of
 * frames before a surface or key frame, an eight-decoder limit across views, and failure without a
 * surface.
 */
package com.lib.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    /** Stands in for the window system: the view's holder hands out a real Surface. */
    @Implements(SurfaceView.class)
    public static class WithSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls return the same object and the
         * same Surface.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // The holder returns a real Surface built on a texture, so the test can later check
            // with assertSame that the codec was configured with it.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * All zeros, so [1] is not 1 and the frame counts as a delta frame.
     */
    private static final int[] DELTA = new int[11];
    private final List<String> configured = new ArrayList<>();
    private final List<Integer> frames = new ArrayList<>();
    private Surface surface;

    @Before
    public void addDecoder() {
        // Registered before each test. The decoder copies input to output and logs every configure
        // call and every processed frame into the instance lists.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The absolute get leaves the position where it is, so the following put
                        // still copies the whole buffer.
                        frames.add((int) in.get(in.position()));
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        configured.add(f.getString(MediaFormat.KEY_MIME) + " "
                                + f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT));
                        surface = s;
                    }
                }));
    }

    /**
     * Sets [1] to 1 and leaves [2] at 0, which marks a key frame at the given width and height.
     */
    private static int[] key(int width, int height) {
        int[] info = new int[11];
        info[1] = 1;
        info[9] = width;
        info[10] = height;
        return info;
    }

    private static VideoDecoder created() {
        VideoDecoder view = new VideoDecoder(RuntimeEnvironment.getApplication());
        // Fires surfaceCreated on every registered callback, including the view itself.
        for (SurfaceHolder.Callback c : holder(view).getCallbacks()) c.surfaceCreated(view.getHolder());
        return view;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(VideoDecoder view) {
        return (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
    }

    private static void destroyed(VideoDecoder view) {
        for (SurfaceHolder.Callback c : holder(view).getCallbacks()) c.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void newViewIsItsHoldersCallback() {
        VideoDecoder view = new VideoDecoder(RuntimeEnvironment.getApplication());
        assertTrue(holder(view).getCallbacks().contains(view));
    }

    @Test
    public void setDecParamIsSharedByAllViews() {
        // The second view overwrites the static fields, so only its values are left to read.
        assertEquals(0, created().SetDecParam(new int[] {1, 640, 480}));
        created().SetDecParam(new int[] {2, 1280, 720});
        assertEquals(Arrays.asList(2, 1280, 720),
                Arrays.asList(SDecParam.st_00_type, SDecParam.st_01_width, SDecParam.st_02_height));
    }

    @Test
    @Config(shadows = WithSurface.class)
    public void keyFrameStartsDecoderAtItsSizeAndNewSizeRestartsIt() throws Exception {
        VideoDecoder view = created();
        // Returns 0 even though it is dropped, since no key frame has arrived yet; byte 1 never
        // appears in frames.
        assertEquals(0, view.InputData(DELTA, new byte[] {1}));
        assertEquals(0, view.InputData(key(320, 240), new byte[] {2}));
        assertEquals(0, view.InputData(DELTA, new byte[] {3}));
        assertSame(view.getHolder().getSurface(), surface);
        // A different size makes a second configuration, here at 640x480.
        assertEquals(0, view.InputData(key(640, 480), new byte[] {4}));
        assertEquals(Arrays.asList("video/avc 320x240", "video/avc 640x480"), configured);
        assertEquals(Arrays.asList(2, 3, 4), frames);
        // Every input buffer is held while its output waits: the next frame renders that output.
        MediaCodec codec = ReflectionHelpers.getField(view, "_dec");
        // Queues one-byte buffers until dequeueInputBuffer(0) finds none free, so frame 5 can only
        // get an input buffer once the view releases pending output.
        for (int i; (i = codec.dequeueInputBuffer(0)) >= 0; ) codec.queueInputBuffer(i, 0, 1, 0, 0);
        FutureTask<Integer> next = new FutureTask<>(() -> view.InputData(DELTA, new byte[] {5}));
        new Thread(next).start();
        assertEquals(0, (int) next.get(10, TimeUnit.SECONDS));
        destroyed(view);
    }

    @Test
    @Config(shadows = WithSurface.class)
    public void framesWaitForSurfaceAndForKeyFrameAfterChange() {
        VideoDecoder view = new VideoDecoder(RuntimeEnvironment.getApplication());
        // Sent before surfaceCreated: it returns 0 but is not decoded.
        assertEquals(0, view.InputData(key(320, 240), new byte[] {1}));
        for (SurfaceHolder.Callback c : holder(view).getCallbacks()) c.surfaceCreated(view.getHolder());
        view.InputData(key(320, 240), new byte[] {2});
        // After a surface change, delta frame 3 is dropped and key frame 4 starts a second
        // configuration.
        holder(view).emitSurfaceChanged(0, 320, 240);
        view.InputData(DELTA, new byte[] {3});
        view.InputData(key(320, 240), new byte[] {4});
        destroyed(view);
        // After surfaceDestroyed, the frame returns 0 and is not decoded, so the lists hold only
        // frames 2 and 4.
        assertEquals(0, view.InputData(key(320, 240), new byte[] {5}));
        assertEquals(2, configured.size());
        assertEquals(Arrays.asList(2, 4), frames);
    }

    @Test
    @Config(shadows = WithSurface.class)
    public void atMostEightDecodersAcrossViews() {
        VideoDecoder[] views = new VideoDecoder[9];
        for (int i = 0; i < 9; i++) {
            views[i] = created();
            // Views 0 to 7 each start a decoder; the ninth gets -1.
            assertEquals(i < 8 ? 0 : -1, views[i].InputData(key(320, 240), new byte[] {1}));
        }
        destroyed(views[0]);
        // Destroying view 0's surface frees a slot, so the ninth view can now start.
        assertEquals(0, views[8].InputData(key(320, 240), new byte[] {1}));
        for (VideoDecoder view : views) destroyed(view);
    }

    @Test
    public void keyFrameWithoutSurfaceFailsEachTime() throws Exception {
        // Without the WithSurface shadow, the holder does not supply the real Surface that the
        // other tests use.
        VideoDecoder view = created();
        // On its own thread, so that a hang fails the test instead of stalling the run.
        FutureTask<List<Integer>> twoKeyFrames = new FutureTask<>(() -> Arrays.asList(
                view.InputData(key(320, 240), new byte[] {1}), view.InputData(key(320, 240), new byte[] {1})));
        new Thread(twoKeyFrames).start();
        // Both calls must return -1, so a failed start is tried again and fails again. The
        // 10-second limit turns a hang into a failure.
        assertEquals(Arrays.asList(-1, -1), twoKeyFrames.get(10, TimeUnit.SECONDS));
        destroyed(view);
    }
}
