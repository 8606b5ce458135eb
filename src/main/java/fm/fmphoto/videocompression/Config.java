/*
 * Holds one constant, the "/Temp/" directory segment for video compression.
 */
package fm.fmphoto.videocompression;

public class Config {
    public static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
}
