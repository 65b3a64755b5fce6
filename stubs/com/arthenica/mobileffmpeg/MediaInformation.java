// Stand-in for mobile-ffmpeg's MediaInformation (not served): the format part of ffprobe's answer.
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

public class MediaInformation {
    private final JSONObject mediaProperties;

    MediaInformation(JSONObject mediaProperties) {
        this.mediaProperties = mediaProperties;
    }

    public JSONObject getMediaProperties() {
        return mediaProperties;
    }
}
