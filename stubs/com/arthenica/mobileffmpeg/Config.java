// Stand-in for mobile-ffmpeg's Config (not served): return codes and the last command's output.
package com.arthenica.mobileffmpeg;

import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static String lastCommandOutput = "";

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    public static void printLastCommandOutput(int logPriority) {
        Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
    }

    static int run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            lastCommandOutput = read(process.getInputStream());
            return process.waitFor();
        } catch (IOException e) {
            lastCommandOutput = e.toString();
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    static String[] split(String command) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        char quote = 0;
        boolean inPart = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else part.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inPart = true;
            } else if (c == ' ') {
                if (inPart) parts.add(part.toString());
                part.setLength(0);
                inPart = false;
            } else {
                part.append(c);
                inPart = true;
            }
        }
        if (inPart) parts.add(part.toString());
        return parts.toArray(new String[0]);
    }
}
