/*
 * Robolectric tests that drive VideoConverter as Unity would and read its replies back from the
 * log that the UnityPlayer stub writes. Frames come from the frames assets. Calls that must run
 * off the main thread go through fromUnity, which keeps idling the main looper until they finish.
 * Results are checked through returned paths, file sizes, broadcast intents and the converter's
 * static status fields.
 */
package tw.com.evleno.videoconverter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {

    static final String SOUND = new File("src/test/assets/short.wav").getAbsolutePath();
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final VideoConverter converter = new VideoConverter(activity);

    /**
     * The asset index is one-based, so frame(0) reads frames/1.png.
     */
    byte[] frame(int i) throws Exception {
        return activity.getAssets().open("frames/" + (i + 1) + ".png").readAllBytes();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls every 5 ms for up to 60 s and fails the assert on timeout. On each pass
        // it idles the main looper so that callbacks posted there can run.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    // Unity calls from its own thread while the main looper runs.
    static void fromUnity(Runnable call) throws InterruptedException {
        Thread unity = new Thread(call);
        unity.start();
        await(() -> !unity.isAlive());
    }

    static List<ShadowLog.LogItem> messages() {
        return ShadowLog.getLogsForTag("Unity");
    }

    static String lastMessage() {
        // This strips the obj.method prefix that the stub adds, so "Player.OnVideo: /x/64.mp4"
        // becomes "/x/64.mp4".
        return messages().get(messages().size() - 1).msg.replaceFirst(".*?: ", "");
    }

    void init(String audio, int width, boolean shortClip) {
        // The output name is the width plus the audio path length: width 64 with no audio gives
        // 64.mp4. Height is fixed at 48 and fps at 2.
        converter.initVars("Player", "OnVideo", width + audio.length() + ".mp4", audio, width, 48, 2, shortClip, true);
    }

    String video(String audio, int width, long pause) throws Exception {
        init(audio, width, false);
        // The sleep of pause ms after each frame lets background work run between frames, about
        // 1.5 s in total for three frames at 500.
        for (int i = 0; i < 3; i++, Thread.sleep(pause)) converter.converting(frame(i), i);
        fromUnity(converter::finishConverting);
        return lastMessage();
    }

    @Test
    public void assetsAndOutputPath() {
        assertArrayEquals(new String[] {"1.png", "2.png", "3.png"}, converter.getAssetsContentList("frames", "png"));
        assertEquals(0, converter.getAssetsContentList("none", "png").length);
        // An empty name falls back to a timestamped default under Movies, while a given name is
        // joined to Consts.outputFolder.
        assertTrue(converter.getVideoOutputPath("").matches(".*/Movies/\\d{8}_\\d{6}_VideoConverter\\.mp4"));
        assertEquals(Consts.outputFolder + "/a.mp4", converter.getVideoOutputPath("a.mp4"));
    }

    @Test
    public void dialogAndToast() {
        converter.displayProgressDialog("Saving", "Wait");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        converter.dismissProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        converter.displayToastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesBecomeVideoInCameraRoll() throws Exception {
        File video = new File(video("", 64, 0));
        assertTrue(video.length() > 0);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The first broadcast must be a media-scanner request for exactly this file.
        assertTrue(sent.get(0).filterEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(video))));
        init("", 64, false);
        // A null frame sets the status to the unknown-error code.
        converter.converting(null, 3);
        assertEquals(VideoConverter.StatusCode.CT_UNKNOWN_ERROR.getValue(), VideoConverter.ret);
        // The failed session is still finished from the Unity thread before the next one starts.
        fromUnity(converter::finishConverting);
        // Width 0 produces a negative code in place of a path.
        assertTrue(Integer.parseInt(video("", 0, 0)) < 0);
        assertEquals(2, sent.size());
    }

    @Test
    public void shortClipEndsWithTheSound() throws Exception {
        init(SOUND, 64, true);
        converter.converting(frame(0), 0);
        converter.converting(frame(1), 1);
        // short.wav runs out while the second frame is handled, so encoding stops there with
        // end-of-file.
        await(() -> VideoConverter.finishing_index == 1);
        assertEquals(VideoConverter.StatusCode.CT_END_OF_FILE.getValue(), VideoConverter.ret);
        converter.converting(frame(2), 2);
        // A frame sent after that point is not processed, so the index stays at 1.
        assertEquals(1, VideoConverter.processing_index);
        fromUnity(converter::finishConverting);
        assertTrue(new File(lastMessage()).length() > 0);
    }

    @Test
    public void mixingTakesPictureAndSound() throws Exception {
        String sound = video(SOUND, 64, 0);
        // The same sound-bearing video supplies both the picture and the sound.
        converter.mixVideoAndAudio("Player", "OnMix", sound, sound, "mix.mp4", true, false);
        assertTrue(new File(lastMessage()).length() > 0);
        // A video path that does not exist yields an error code rather than a path.
        converter.mixVideoAndAudio("Player", "OnMix", "/none.mp4", sound, "mix.mp4", false, false);
        assertEquals("-1001", lastMessage());
    }

    @Test
    public void savedPngsBecomeVideo() throws Exception {
        init("", 64, false);
        for (int i = 0; i < 3; i++) converter.savePNGDataToAppDir(Base64.encodeToString(frame(i), 0), i);
        // Index 2 names frame_00002.png. The task is queued on the serial executor so that get()
        // waits for any saves queued there before it.
        FutureTask<File> saved = new FutureTask<>(() -> new File(Consts.outputFolder, String.format(Consts.imgForamt, 2)));
        AsyncTask.SERIAL_EXECUTOR.execute(saved);
        assertArrayEquals(frame(2), Files.readAllBytes(saved.get().toPath()));
        // The saved PNGs are turned into a video.
        converter.convertingRenderTextureData(true);
        await(() -> messages().size() == 1);
        assertTrue(new File(lastMessage()).length() > 0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

        // The saved PNGs are removed so that the second run finds no input and replies with an
        // error code.
        for (File f : new File(Consts.outputFolder).listFiles()) f.delete();
        init("", 64, false);
        converter.convertingRenderTextureData(false);
        await(() -> messages().size() == 2);
        assertEquals("-3001", lastMessage());
    }

    @Test
    public void microphoneBecomesSoundTrack() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills a ramp of samples whose peak, 99 × 300 = 29700, still fits in a short.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 100 * 300);
                // For example, size 4410 parks 4410e9 / 2 / 44100 ns = 50 ms, the time two
                // channels at 44100 Hz take to fill that many samples.
                LockSupport.parkNanos(size * 1000000000L / 2 / 44100); // as fast as a stereo microphone
                return size;
            }
        });
        converter.startRecord();
        String video = video("", 64, 500);
        converter.stopRecord();
        // The same file is given as both picture and sound source, and a non-empty result is
        // required.
        converter.mixVideoAndAudio("Player", "OnMix", video, video, "mix.mp4", false, false);
        assertTrue(new File(lastMessage()).length() > 0);
    }
}
