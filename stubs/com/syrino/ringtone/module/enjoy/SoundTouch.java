// Stand-in for the SoundTouch library's JNI wrapper (native, not served): hands the work on to the host's soundstretch.
package com.syrino.ringtone.module.enjoy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SoundTouch {
    private static String errorString = "";
    private float tempo = 1f;
    private float pitchSemiTones = 0f;

    /** 1.0 keeps the tempo, 1.25 plays 25 % faster. */
    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }

    /** Reads and writes WAV files; returns 0 on success, -1 on failure (see getErrorString). */
    public int processFile(String inputFile, String outputFile) {
        try {
            Process process = new ProcessBuilder("soundstretch", inputFile, outputFile,
                    "-tempo=" + (tempo - 1f) * 100f, "-pitch=" + pitchSemiTones).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() == 0) return 0;
            errorString = output.substring(output.lastIndexOf('\n') + 1);
        } catch (IOException e) {
            errorString = e.toString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            errorString = e.toString();
        }
        return -1;
    }

    public static String getErrorString() {
        return errorString;
    }
}
