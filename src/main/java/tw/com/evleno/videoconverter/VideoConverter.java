/*
 * Connects a Unity app to a native FFmpeg-based encoder. Public methods store settings in the
 * shared static fields of Consts, call the native functions and report back with
 * UnityPlayer.UnitySendMessage. For frame-by-frame encoding, the order is: initVars opens the
 * converter, then converting is called once per frame, then finishConverting. Each frame goes to a
 * ConvertingData task that decodes it to a Bitmap, copies its pixels into a direct buffer and
 * calls encodeVideo. The static ret holds the latest native status and is written from several
 * threads, and the constructor must run first because it sets the static _activity.
 */
package tw.com.evleno.videoconverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoConverter {

    // Load FFmpeg & VideoConverter library
    static {
        // Both libraries are loaded when the class is first initialised, so the native methods
        // declared below can resolve against them.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("videoconverter");
    }

    /**
     * Mirrors the integer codes returned by the native functions, where 0 is success and every
     * other listed code is negative; callbackToUnity treats any negative result as an error.
     */
    public enum StatusCode {
        CT_SUCCESS(0),
        CT_UNKNOWN_ERROR(-9999),

        //Initial
        CT_INVALID_PARAMETERS(-1001),
        CT_FRAME_SIZE_ERROR(-1002),
        CT_DECODER_NOT_FOUND(-1003),
        CT_ENCODER_NOT_FOUND(-1004),
        CT_ALLOC_OUTPUT_CTX_ERROR(-1005),
        CT_INVALID_DIMENSION(-1006),
        CT_GET_YUV_SWS_CTX_ERROR(-1007),
        CT_ALLOC_STREAM_ERROR(-1008),
        CT_ALLOC_CODEC_CTX_ERROR(-1009),
        CT_OPEN_VIDEO_CODEC_ERROR(-1010),
        CT_ALLOC_VIDEO_FRAME_ERROR(-1011),
        CT_COPY_CODEC_PARAMS_ERROR(-1012),
        CT_ENCODE_VIDEO_FRAME_ERROR(-1013),
        CT_WRITE_VIDEO_FRAME_ERROR(-1014),


        //End
        CT_END_OF_FILE(-2001),
        CT_OPEN_OUTPUT_FILE_ERROR(-2002),
        CT_WRITE_HEADER_ERROR(-2003),
        CT_WRITE_TAILER_ERROR(-2004),

        //Runtime

        //Video
        CT_FRAME_NOT_FOUND(-3001),
        CT_RESEND_DATA(-3002),

        //Audio
        CT_INIT_FIFO_ERROR(-4000),
        CT_REALLOCATE_FIFO_ERROR(-4001),
        CT_WRITE_FIFO_ERROR(-4002),
        CT_READ_FIFO_ERROR(-4003),
        ;


        private final int id;
        StatusCode(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        /**
         * Linear scan over all constants. For example, -2001 gives CT_END_OF_FILE, while a code
         * that is not listed gives null, so the check in converting treats unknown codes as not
         * end of file.
         */
        public static StatusCode fromValue(int id) {
            for (StatusCode s : values()) {
                if (s.getValue() == id)
                    return s;
            }
            return null;
        }
    }

    // Native functions
    public static native int initVideoConverter(String output, String audioFile, int width, int height, int fps, boolean shortestClipEnable);
    public static native int mixing(String videoFile, String audioFile, String output, boolean shortestClipEnable);
    public static native int encodeVideo(ByteBuffer bitmap, int index, int audioChannel);
    public static native int encodeImageFromPipe();
    public static native int finishVideoConverter();
    public static native int startRecordFromMic(int bufferSizeInBytes);
    public static native int stopRecordFromMic();

    private static final String _TAG = "Images2VideoJava";
    static Activity _activity;
    private static ProgressDialog _progressDialog = null;
    /**
     * Volatile so that writes from background tasks are seen by other threads; it is overwritten
     * by init, encode, finish and mixing calls, and also set on local decode failures.
     */
    static volatile int ret = 0;
    /**
     * Index of the last frame handed to a task, with -1 meaning none; finishConverting waits until
     * finishing_index equals it.
     */
    static volatile int processing_index = -1;
    static volatile int finishing_index = -1;

    /**
     * Stores the activity in a static field, so the latest instance's activity is used by every
     * method, including the static saveToCameraRollFromJNI.
     */
    public VideoConverter(Activity activity){
        _activity = activity;
        Log.d(_TAG, "VideoConverter instantiate!");
    }

    /**
     * An empty name gives a timestamped name of the form yyyyMMdd_HHmmss_VideoConverter.mp4. As a
     * side effect this sets Consts.outputFolder, which SavePNGData later uses as its target
     * directory.
     */
    public String getVideoOutputPath(String fileName) {

        String destFile;

        if (fileName.length() > 0) {
            destFile = fileName;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateAndTime = sdf.format(new Date());
            destFile = currentDateAndTime + "_VideoConverter.mp4";
        }

        File _destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!_destDir.exists()) _destDir.mkdirs();
        Consts.outputFolder = _destDir.getAbsolutePath();
        String outputFile = Consts.outputFolder + File.separator + destFile;
        Log.d(_TAG, "output : " + outputFile);
        return outputFile;
    }

    public void mixVideoAndAudio(String obj, String method,
                                 String inputVideoFile, String inputAudioFile, String outputVideoFile,
                                 boolean shortClip, boolean saveToCameraRoll)
    {
        Consts.obj = obj;
        Consts.method = method;
        Consts.shortestClipEnable = shortClip;
        Consts.saveToCameraRoll = saveToCameraRoll;

        Consts.outputFile = getVideoOutputPath(outputVideoFile);
        // Runs synchronously on the caller's thread, and the native status is passed straight to
        // callbackToUnity.
        ret = mixing(inputVideoFile, inputAudioFile, Consts.outputFile, Consts.shortestClipEnable);

        callbackToUnity(ret);
    }

    public void startRecord()
    {
        int _sampleRateInHz = 44100;
        int _channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int _audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int multiplier = 2;
        // Requests 44.1 kHz stereo 16-bit PCM, with the native recorder given twice the minimum
        // buffer size reported for that format.
        int _bufferSizeInBytes = AudioRecord.getMinBufferSize(_sampleRateInHz, _channelConfig, _audioFormat) * multiplier;
        startRecordFromMic(_bufferSizeInBytes);
    }

    public void stopRecord(){
        stopRecordFromMic();
    }


    public void initVars(String obj, String method, String videoName, String audioPath,
                         int width, int height, int fps, boolean shortClip, boolean saveToCameraRoll)
    {
        Consts.obj = obj;
        Consts.method = method;
        Consts.width = width;
        Consts.height = height;
        Consts.fps = fps;
        Consts.shortestClipEnable = shortClip;
        Consts.saveToCameraRoll = saveToCameraRoll;

        // An empty audio path selects Silent mode and passes an empty string to the native
        // initialiser.
        if (audioPath.length() > 0){
            Consts.currentGenerateMode = Consts.GenerateMode.WithAudio;
            Consts.audioPath = audioPath;
        } else {
            Consts.currentGenerateMode = Consts.GenerateMode.Silent;
            Consts.audioPath = "";
        }

        Consts.outputFile = getVideoOutputPath(videoName);
        // Resetting both indices to -1 makes finishConverting's wait cover only this session; if
        // no frame is ever submitted, the wait ends at once.
        processing_index = -1;
        finishing_index = -1;

        ret = initVideoConverter(Consts.outputFile, Consts.audioPath, Consts.width, Consts.height, Consts.fps, Consts.shortestClipEnable);
        Log.d(_TAG, "Initial return : " + ret);

    }

    public void converting(byte[] data, int index){

        // Once shortest-clip mode is on and the native side has reported end of file, later frames
        // are dropped silently. A null frame only sets ret and leaves processing_index unchanged.
        if (!Consts.shortestClipEnable || StatusCode.fromValue(ret) != StatusCode.CT_END_OF_FILE){

            if (data == null) {
                ret = StatusCode.CT_UNKNOWN_ERROR.getValue();
                Log.e(_TAG, "The pass-in byte[] is null - " + ret);
            } else {
                // Set before the task is queued, so a finishConverting call made right after waits
                // for this frame.
                processing_index = index;
                Utils.executorSingle(new ConvertingData(data, index));
            }

        }

    }

    public void convertingRenderTextureData(boolean saveToCameraRoll) {
        Consts.saveToCameraRoll = saveToCameraRoll;
        // Runs the native pipe encoder as a ConvertingFromPipe task; it updates neither index, so
        // finishConverting does not wait for it.
        Utils.executorPool(new ConvertingFromPipe());
    }

    public void finishConverting() {

        // Wait until the last submitted frame has been encoded
        do {
            // This loop spins on the calling thread. Only equality is checked, so the wait ends as
            // soon as the task for the last submitted index reports, whatever the state of earlier
            // tasks.
            Log.d(_TAG, "finishConverting : Process index " + processing_index + " Finish index " + finishing_index);
        } while (processing_index != finishing_index);

        ret = finishVideoConverter();
        Log.d(_TAG, "Finish converting return : " + ret);
        callbackToUnity(ret);
    }

    /**
     * Replaces the stored Unity target object and method before reporting, so later callToUnity
     * results also go to the new target.
     */
    private void callbackFromJNI(String obj, String method, Integer result) {

        Log.d(_TAG, String.format("From JNI, method name : %s, callback method name : %s and result : %d", obj, method, result));

        Consts.obj = obj;
        Consts.method = method;
        callbackToUnity(result);
    }

    /**
     * A negative result sends the code as text, for example "-1003". Zero or a positive result
     * optionally triggers a media scan and then sends the output file path instead.
     */
    public void callbackToUnity(int result) {

        if (result < 0) {
            UnityPlayer.UnitySendMessage(Consts.obj, Consts.method, String.valueOf(result));
        } else {
            if (Consts.saveToCameraRoll) {
                addVideoToMediaLibrary(Consts.outputFile);

            }
            UnityPlayer.UnitySendMessage(Consts.obj, Consts.method, Consts.outputFile);
        }

    }

    public static void saveToCameraRollFromJNI(String videoPath) {

        // Does nothing unless the saveToCameraRoll flag from the latest init or mix call is set.
        if (Consts.saveToCameraRoll) {
            Log.d(_TAG, String.format("Called from JNI to save the video to camera roll : %s", videoPath));

            File videoFile = new File(videoPath);
            Uri _uri = Uri.fromFile(videoFile);
            _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, _uri));
        }

    }

    public String[] getAssetsContentList(String dir, String ext){

        ArrayList<String> fileList = new ArrayList<String>();
        try {
            AssetManager assetManager = _activity.getAssets();
            String[] assetsList = assetManager.list(dir);
            for (String file: assetsList) {
                if (!file.contains("android-logo")) {
                    Log.d(_TAG, "file : " + file);

                    // With no dot, lastIndexOf returns -1 and the whole name is compared, so a
                    // file named exactly "png" matches ext "png". The comparison is
                    // case-sensitive.
                    int _dot = file.lastIndexOf(".");
                    String _ext = file.substring(_dot + 1);
                    if (_ext.equals(ext)) {
                        fileList.add(file);
                        Log.d(_TAG, "image file " + file + " has been added to list");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally means any names collected before an exception are still
            // returned, and the result is an empty array if listing fails outright.
            return fileList.toArray(new String[0]);
        }

    }

    public void savePNGDataToAppDir(String bytes, int serialNo){
        // The serial number is boxed into the Object parameters and unboxed by the cast in
        // doInBackground.
        new SavePNGData().execute(bytes, serialNo);
    }

    private static class SavePNGData extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            int _serialNo = (int)params[1];
            // The file goes into Consts.outputFolder, so getVideoOutputPath must have run before
            // this. Any existing file with the same formatted name is deleted first, so its
            // contents are replaced.
            String _imageName = String.format(Consts.imgForamt, _serialNo);
            File _PNGFile = new File(Consts.outputFolder + File.separator + _imageName);
            if (_PNGFile.exists()) _PNGFile.delete();

            try {
                byte[] _bytes = Base64.decode((String)params[0], Base64.DEFAULT);
                try (OutputStream outputStream = new FileOutputStream(_PNGFile)) {
                    outputStream.write(_bytes);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    public void displayProgressDialog(final String title, final String message){

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept in a static field so that dismissProgressDialog can close whichever dialog
                // was shown last.
                _progressDialog = ProgressDialog.show(_activity, title, message);
            }
        });

    }

    public void dismissProgressDialog(){

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a dismiss call made before any dialog has been shown.
                if (_progressDialog != null) _progressDialog.dismiss();
            }
        });

    }

    public void displayToastMessage(final String message){

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    private String addVideoToMediaLibrary(String videoPath) {

        File videoFile = new File(videoPath);
        Uri _uri = Uri.fromFile(videoFile);
        _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, _uri));

        return videoPath;
    }

    /**
     * Picks the byte-count API available at each SDK level. Row bytes times height is used before
     * API 12, getByteCount up to API 18, and getAllocationByteCount from API 19, which can exceed
     * the pixel data size for a reused bitmap.
     */
    private static int byteSizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return data.getByteCount();
        } else {
            return data.getAllocationByteCount();
        }
    }

    private static class ConvertingData extends AsyncTask<Void, Void, Void> {

        private byte[] data;
        private int index;

        public ConvertingData(byte[] mData, int mIndex){
            data = mData;
            index = mIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            // An undecodable frame sets ret to CT_UNKNOWN_ERROR and returns early. onPostExecute
            // still records its index, so finishConverting's wait can still end.
            if (bitmap == null) {
                ret = StatusCode.CT_UNKNOWN_ERROR.getValue();
                Log.d(_TAG, "Decode byte[] to bitmap failed!!");
                return null;
            }

            // The buffer is direct, and copyPixelsToBuffer fills it with the bitmap's raw pixels
            // in its own config; it is then passed to the native encoder with audio channel 0.
            ByteBuffer buffer = ByteBuffer.allocateDirect(
                    byteSizeOf(bitmap)
            );

            bitmap.copyPixelsToBuffer(buffer);
            ret = encodeVideo(buffer, index, 0);
            Log.d(_TAG, "encodeVideo return : " + ret);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask runs this on the main thread after doInBackground returns; it is the only
            // place finishing_index advances.
            finishing_index = index;
            Log.d(_TAG, "onPostExecute - ConvertingData : Process index " + processing_index + " Finish index " + finishing_index);
        }

    }

    private static class ConvertingFromPipe extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // The native status is discarded and ret is not updated, so pipe-encoding errors do
            // not reach callbackToUnity.
            encodeImageFromPipe();
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.d(_TAG, "Encode Image From Pipe finish!");
        }
    }
}
