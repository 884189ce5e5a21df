// Working replacement for the FFmpeg Android library, which no registry here serves: it runs the
// ffmpeg program of Debian's ffmpeg package, as the library runs its own binary.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    public static FFmpeg getInstance(Context context) {
        // A new object on each call, where the real library keeps one shared instance.
        return new FFmpeg();
    }

    /** Whether the ffmpeg program can be started. */
    public boolean isSupported() {
        try {
            // The real check inspects the device CPU and prepares its bundled binary; this one
            // only runs ffmpeg -version.
            return new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs ffmpeg with these arguments in the background: each line it prints goes to onProgress,
     * exit code 0 to onSuccess and anything else to onFailure, with all it printed, then onFinish.
     */
    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                List<String> command = new ArrayList<>();
                command.add("ffmpeg");
                command.addAll(Arrays.asList(cmd));
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String message = line;
                    main.post(() -> handler.onProgress(message));
                }
                success = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e);
            }
            final boolean succeeded = success;
            final String message = output.toString();
            main.post(() -> {
                if (succeeded) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        }).start();
    }
}
