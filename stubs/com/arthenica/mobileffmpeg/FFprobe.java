// Stand-in for mobile-ffmpeg's FFprobe (not served): asks the host's ffprobe for the format.
package com.arthenica.mobileffmpeg;

import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

public class FFprobe {
    /** Returns null when ffprobe can't read the file. */
    public static MediaInformation getMediaInformation(String path) {
        int rc = Config.run(Arrays.asList("ffprobe", "-v", "error", "-hide_banner", "-print_format", "json", "-show_format", path));
        if (rc != 0) return null;
        try {
            return new MediaInformation(new JSONObject(Config.getLastCommandOutput()).optJSONObject("format"));
        } catch (JSONException e) {
            return null;
        }
    }
}
