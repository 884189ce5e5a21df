// Part of the working replacement for the FFmpeg Android library: see FFmpeg.java.
package nl.bravobit.ffmpeg;

/** Callbacks of one FFmpeg run, all on the main thread; override those you need. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
