package fm.fmsysapi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Class to record audio
 * Class to calculate audio volume
 */
public final class AudioRecorder {
    private static final int                  SAMPLE_RATE_IN_HZ = 8000;
    private static       AudioRecord          audioRecord;
    private static final int                  BUFFER_SIZE       = AudioRecord
            .getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private static       boolean              isCanRecord       = false;
    private static final Object               lock              = new Object();
    /**
     * Handle passed back unchanged with every runQml call, so the native side can tell which
     * receiver a level belongs to.
     */
    private              long                 indicator;
    

    private void initWithLong(long indicate){
        indicator = indicate;
    }
    
    private String stopDetectMIC(String message){
        isCanRecord = false;
        return message;
    }

    /**
     * Starts a background thread that samples the microphone and reports
     * the level in decibels to QML about every 100 ms.
     * @param message returned unchanged
     * @return the given message
     */
    private String startDetectMIC(String message) {
        // Only one sampling thread is started while the flag is set; a repeated call just returns
        // the message.
        if (!isCanRecord) {
            // Each sampling thread keeps its own recorder and ends once a newer start replaced it.
            final AudioRecord record = audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
                                          AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
            isCanRecord = true;
            new Thread() {
                @Override
                public void run() {
                    record.startRecording();
                    short[] buffer = new short[BUFFER_SIZE];
                    while (isCanRecord && audioRecord == record) {
                        int bufferReadResult = record.read(buffer, 0, BUFFER_SIZE);
                        long v = 0;
                        // sum of squares of the samples
                        for (int i = 0; i < bufferReadResult; i++) {
                            v += buffer[i] * buffer[i];
                        }
                        // mean square converted to decibels
                        double decibel = 10 * Math.log10(v / bufferReadResult);
                        runQml("decibelArrived",decibel+"",indicator);
                        synchronized (lock) {
                            try {
                                // Nothing in this class notifies lock, so this acts as a plain 100
                                // ms pause between readings.
                                lock.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Reached once stopDetectMIC clears the flag or a newer start replaced the
                    // recorder; this thread's recorder is stopped, released and dropped.
                    record.stop();
                    record.release();
                    if (audioRecord == record) {
                        audioRecord = null;
                    }
                }
            }.start();
        }
        return message;
    }
    private native void runQml(String payload,String value,long indicator);
}
