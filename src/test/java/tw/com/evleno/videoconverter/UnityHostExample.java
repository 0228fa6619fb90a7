/*
 * Acts as the Unity host for a manual run. It reads image files named in system properties, feeds
 * them to VideoConverter as numbered frames from a separate thread, and prints what Unity would
 * have received. It then copies the resulting video into target.
 */
package tw.com.evleno.videoconverter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// Does Unity's part with the frames (of one size) and sound given; run by name only (README).
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void framesToVideo() throws Exception {
        // The frames property is a comma-separated list of paths and must be set, or split is
        // called on null.
        String[] frames = System.getProperty("frames").split(",");
        byte[][] data = new byte[frames.length][];
        for (int i = 0; i < frames.length; i++) data[i] = Files.readAllBytes(Paths.get(frames[i]));
        // Width and height come from the first frame only, so every frame must have that size.
        Bitmap first = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
        VideoConverter converter = new VideoConverter(Robolectric.setupActivity(Activity.class));
        VideoConverterTest.fromUnity(() -> {
            // Audio defaults to an empty path and fps to 2 when those properties are absent.
            converter.initVars("Example", "OnVideo", "", System.getProperty("audio", ""), first.getWidth(),
                    first.getHeight(), Integer.getInteger("fps", 2), false, false);
            for (int i = 0; i < data.length; i++) converter.converting(data[i], i);
            converter.finishConverting();
        });
        // Every message the stub logged for tag Unity is printed, errors included.
        VideoConverterTest.messages().forEach(message -> System.out.println("Unity got " + message.msg));
        // This assumes the last message is the output path, not an error code.
        File video = new File(VideoConverterTest.lastMessage());
        Files.copy(video.toPath(), Paths.get("target", video.getName()), StandardCopyOption.REPLACE_EXISTING);
    }
}
