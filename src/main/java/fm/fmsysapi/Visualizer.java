/*
 * Captures the audio output mix with the platform Visualizer effect and streams either the
 * waveform or FFT magnitudes to native code. getWaveData builds a new capture from its JSON
 * arguments; closeWave only disables the capture, and the next getWaveData releases it.
 */
package fm.fmsysapi;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class Visualizer {
    private long indicator;
    private android.media.audiofx.Visualizer visualizer;

    private void initWithLong(long indicator) {
        this.indicator = indicator;
    }
    private native void runQml(String key, String value, long indicator);

    private String closeWave(String args) {
        if(visualizer != null) {
            visualizer.setEnabled(false);
        }
        return args;
    }

    private String getWaveData(String args) {
        try {
            JSONObject json = new JSONObject(args);
            // path is read only so that its absence throws; a missing key stops here, before the
            // old capture is released, so that capture keeps its state.
            json.getString("path");
            boolean isFrequency = json.getBoolean("isFrequency");
            // The previous capture's engine is released before a new one is made.
            if(visualizer != null) {
                visualizer.release();
            }
            // Session 0 attaches to the global output mix. The smallest capture size and half the
            // maximum rate are used, and the last two flags select the waveform when isFrequency
            // is false and the FFT when it is true.
            visualizer = new android.media.audiofx.Visualizer(0);
            visualizer.setEnabled(false);
            visualizer.setCaptureSize(android.media.audiofx.Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new android.media.audiofx.Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(android.media.audiofx.Visualizer visualizer, byte[] btWaveform, int nSamplingRate) {
                    if(visualizer.getEnabled()) {
                        runQml("waveDataArrived", Arrays.toString(btWaveform), indicator);
                    }
                }

                @Override
                public void onFftDataCapture(android.media.audiofx.Visualizer visualizer, byte[] btFft, int nSamplingRate) {
                    if(visualizer.getEnabled()) {
                        // One magnitude is kept per byte pair after the first two bytes. For 128
                        // bytes, rfk has 65 slots: slots 1 to 63 get hypot of pairs (2,3) to
                        // (126,127), slot 0 gets abs of byte 1, and slot 64 stays 0.
                        byte[] rfk = new byte[btFft.length/2+1];
                        rfk[0] = (byte) Math.abs(btFft[1]);
                        for (int i = 2, j = 1; i < btFft.length - 1; ) {
                            rfk[j] = (byte) Math.hypot(btFft[i], btFft[i + 1]);
                            i += 2;
                            j += 1;
                        }
                        runQml("fftDataArrived", Arrays.toString(rfk), indicator);
                    }
                }
            }, android.media.audiofx.Visualizer.getMaxCaptureRate() / 2, !isFrequency, isFrequency);
            visualizer.setEnabled(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

}
