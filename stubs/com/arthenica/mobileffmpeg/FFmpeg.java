// Stand-in for mobile-ffmpeg's FFmpeg (not served): hands the command on to the host's ffmpeg.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-y");
        command.add("-hide_banner");
        for (String argument : arguments) command.add(argument);
        return Config.run(command);
    }

    /** Splits the command at spaces; single or double quotes keep a part together. */
    public static int execute(String command) {
        return execute(Config.split(command));
    }
}
