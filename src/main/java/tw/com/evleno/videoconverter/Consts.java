/*
 * Global mutable settings shared by the converter and its tests; nothing here assigns them, so
 * they keep Java defaults until set.
 */
package tw.com.evleno.videoconverter;

public class Consts {

    public enum GenerateMode { WithAudio, Silent }

    public static String obj, method, audioPath, outputFile, outputFolder;
    public static int width, height, fps;
    public static boolean shortestClipEnable, saveToCameraRoll;
    public static GenerateMode currentGenerateMode;
    // The saved PNGs' names by serial number, for String.format and FFmpeg's image2 reader.
    public static String imgForamt = "frame_%05d.png";
}
