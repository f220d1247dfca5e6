package com.cylalix.client.audio;

/**
 * Irteerako audioaren analisia: banda espektralak, ozentasun orokorra, gailurrak eta
 * taupadak.
 */
public record AudioAnalysis(float[] bands, float level, float peakL, float peakR,
                            int beatCount, float beatPulse, float bpm) {

    /**
     * bass() reads indexes 0 and 1, so a bands array needs at least two entries. SILENT uses BANDS
     * entries.
     */
    public static final int BANDS = 8;

    public static final AudioAnalysis SILENT =
            new AudioAnalysis(new float[BANDS], 0.0f, 0.0f, 0.0f, 0, 0.0f, 0.0f);

    /** Bi banda baxuenen batezbestekoa. */
    public float bass() {
        return (bands[0] + bands[1]) * 0.5f;
    }

    /** Maila ia zero denean isiltzat hartzen da. */
    public boolean isSilent() {
        return level < 0.002f;
    }
}
