package tw.com.evleno.videoconverter;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {

    final Activity activity = Robolectric.setupActivity(Activity.class);
    final VideoConverter converter = new VideoConverter(activity);

    @Test
    public void assetsAndOutputPath() {
        assertArrayEquals(new String[] {"1.png", "2.png", "3.png"}, converter.getAssetsContentList("frames", "png"));
        assertEquals(0, converter.getAssetsContentList("none", "png").length);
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
    public void nullFrameRecordsError() {
        converter.converting(null, 3);
        assertEquals(VideoConverter.StatusCode.CT_UNKNOWN_ERROR.getValue(), VideoConverter.ret);
    }
}
