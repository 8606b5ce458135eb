/*
 * Re-encodes a file's first video track to H.264 at the requested size and bitrate, and copies its
 * first audio track unchanged into an MP4. convertVideo runs one loop: extractor samples feed a
 * decoder, scale turns each decoded frame into a resized planar YUV buffer, the encoder takes that
 * buffer, and encoder output goes to the muxer. After the video ends, copyTrack appends the audio
 * samples. Codecs, extractor and muxer are released in finally, on success or failure.
 */
package fm.fmphoto.videocompression;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video's picture to H.264 at a given size and bitrate and keeps its sound, with
 * Android's MediaExtractor, MediaCodec and MediaMuxer.
 */
public class MediaController {
    /** The file the last convertVideo wrote. */
    public static File cachedFile;

    /**
     * The H.264 MIME type, used both to create the encoder and to describe its output format.
     */
    private static final String OUTPUT_MIME = "video/avc";
    /**
     * Each dequeue waits at most this many microseconds and then returns a negative code, so one
     * stalled stage cannot block the loop.
     */
    private static final long TIMEOUT_US = 10000;
    private static MediaController instance;

    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /** Returns whether the whole video was written to destFile. */
    public boolean convertVideo(String sourcePath, File destFile, int width, int height, int bitrate) {
        // Set before any work begins, so cachedFile names destFile even when the conversion fails.
        cachedFile = destFile;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(sourcePath);
            int videoTrack = -1;
            int audioTrack = -1;
            // Only the first video track and the first audio track are used; -1 means the file has
            // none.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i;
                } else if (mime.startsWith("audio/") && audioTrack < 0) {
                    audioTrack = i;
                }
            }
            // Without video, this returns before the muxer exists, so destFile is not created.
            if (videoTrack < 0) {
                return false;
            }
            if (destFile.getParentFile() != null) {
                destFile.getParentFile().mkdirs();
            }
            muxer = new MediaMuxer(destFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The audio track must be added before the muxer starts, because MediaMuxer takes no
            // tracks after start.
            int muxAudio = audioTrack < 0 ? -1 : muxer.addTrack(extractor.getTrackFormat(audioTrack));

            MediaFormat input = extractor.getTrackFormat(videoTrack);
            // The encoder is set to 25 frames per second with a key frame every 10 seconds. It
            // takes planar YUV 4:2:0, which is the layout scale produces.
            MediaFormat output = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
            output.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            output.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            output.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            // With no surface, the encoder receives frames as byte buffers.
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            // With no surface, the decoder returns frames in byte buffers that scale can read.
            decoder.configure(input, null, null, 0);
            decoder.start();
            // Selects only the video track, so readSampleData in the loop returns video samples
            // alone.
            extractor.selectTrack(videoTrack);

            int sourceWidth = input.getInteger(MediaFormat.KEY_WIDTH);
            int sourceHeight = input.getInteger(MediaFormat.KEY_HEIGHT);
            boolean semiPlanar = false;
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            byte[] frame = null;
            long frameTime = 0;
            boolean frameLast = false;
            int muxVideo = -1;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Each pass does at most one step per stage: feed a sample to the decoder, take one
            // decoded frame, hand it to the encoder, and drain one encoder output. A non-null
            // frame is held until the encoder accepts it. Until then, the decoder is not drained
            // again.
            while (!encodeDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        // A negative size means no samples remain. An empty end-of-stream buffer
                        // tells the decoder to flush its last frames.
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone && frame == null) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    // The decoder reports its real frame size and colour layout here. Only
                    // YUV420SemiPlanar switches scale to interleaved chroma; anything else is read
                    // as planar.
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat decoded = decoder.getOutputFormat();
                        if (decoded.containsKey(MediaFormat.KEY_WIDTH)) {
                            sourceWidth = decoded.getInteger(MediaFormat.KEY_WIDTH);
                            sourceHeight = decoded.getInteger(MediaFormat.KEY_HEIGHT);
                        }
                        semiPlanar = decoded.containsKey(MediaFormat.KEY_COLOR_FORMAT) && decoded.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    } else if (out >= 0) {
                        // An empty buffer, such as a bare end-of-stream, becomes a zero-length
                        // frame so that the end flag still reaches the encoder.
                        frameLast = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        frameTime = info.presentationTimeUs;
                        ByteBuffer decoded = decoder.getOutputBuffer(out);
                        decoded.position(info.offset);
                        // position and limit restrict the buffer to the frame's valid bytes, which
                        // scale then copies out.
                        decoded.limit(info.offset + info.size);
                        frame = info.size > 0 ? scale(decoded, sourceWidth, sourceHeight, semiPlanar, width, height) : new byte[0];
                        // The decoder buffer is returned only after scale has copied its data.
                        decoder.releaseOutputBuffer(out, false);
                    }
                }
                if (frame != null) {
                    int in = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        encoder.getInputBuffer(in).put(frame);
                        encoder.queueInputBuffer(in, 0, frame.length, frameTime, frameLast ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // Once the last frame is queued, the decoder side stops. Clearing frame
                        // lets the next pass take another decoded frame.
                        decodeDone = frameLast;
                        frame = null;
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The track is added and the muxer started at the first format change. The else
                // branch covers an encoder that sends data before any format change. Later format
                // changes are ignored.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && muxVideo < 0) {
                    muxVideo = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    started = true;
                } else if (out >= 0) {
                    if (muxVideo < 0) {
                        muxVideo = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        started = true;
                    }
                    // Codec-config buffers carry setup data that the track format from
                    // getOutputFormat already holds, so only real samples are written.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(muxVideo, encoder.getOutputBuffer(out), info);
                    }
                    // The loop ends when the encoder emits its end-of-stream buffer.
                    encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(out, false);
                }
            }
            // If the encoder produced no output, the muxer never started, and the conversion
            // fails.
            if (!started) {
                return false;
            }
            if (muxAudio >= 0) {
                copyTrack(extractor, videoTrack, audioTrack, muxer, muxAudio);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                // stop is called only after a start, because stopping an unstarted muxer throws
                // IllegalStateException.
                if (started) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }

    /** Copies the samples of one track as they are. */
    private static void copyTrack(MediaExtractor extractor, int previous, int track, MediaMuxer muxer, int muxTrack) {
        // Unselects the video track, so that readSampleData returns audio samples only.
        extractor.unselectTrack(previous);
        extractor.selectTrack(track);
        MediaFormat format = extractor.getTrackFormat(track);
        // Sized to the track's largest sample when the format states it, otherwise 1 << 20 bytes
        // (1 MiB).
        ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // Sync samples are marked as key frames for the muxer.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(muxTrack, buffer, info);
            extractor.advance();
        }
    }

    /** Scales a YUV 4:2:0 frame (planar or semi-planar) to a planar one of the given size. */
    private static byte[] scale(ByteBuffer source, int sourceWidth, int sourceHeight, boolean semiPlanar, int width, int height) {
        byte[] in = new byte[source.remaining()];
        source.get(in);
        // Y plane plus two quarter-size chroma planes. For 640 by 360, that is 230400 + 2 × 57600
        // = 345600 bytes.
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour sampling with integer division. Scaling 1280x720 to 640x360
                // reads output pixel (10, 5) from source pixel (20, 10).
                out[y * width + x] = in[(y * sourceHeight / height) * sourceWidth + x * sourceWidth / width];
            }
        }
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int sourceChromaWidth = sourceWidth / 2;
        int sourceChromaHeight = sourceHeight / 2;
        // The source's chroma is taken to start right after sourceWidth × sourceHeight tightly
        // packed luma bytes.
        int base = sourceWidth * sourceHeight;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int sy = y * sourceChromaHeight / chromaHeight;
                int sx = x * sourceChromaWidth / chromaWidth;
                // Semi-planar chroma has interleaved rows of sourceWidth bytes, with U at an even
                // offset and V next to it. Planar chroma has a full U plane followed by a V plane.
                int u = semiPlanar ? base + sy * sourceWidth + 2 * sx : base + sy * sourceChromaWidth + sx;
                int v = semiPlanar ? u + 1 : base + sourceChromaWidth * sourceChromaHeight + sy * sourceChromaWidth + sx;
                // The output places all U samples first, then all V samples.
                out[width * height + y * chromaWidth + x] = in[u];
                out[width * height + chromaWidth * chromaHeight + y * chromaWidth + x] = in[v];
            }
        }
        return out;
    }
}
