/*
 * Drives MainActivity under Robolectric through start-up, the storage permission request, the
 * video picker, the interstitial ad on Select taps, and conversion with the ffmpeg program. The
 * nested Media provider answers the picker's query with one row holding a chosen path, so pick()
 * can hand any file to the activity. convert() taps Convert and pumps the main looper until both
 * buttons are enabled again, because the ffmpeg run reports back through callbacks posted to that
 * looper. The conversion tests build real clips with ffmpeg and check the output with ffprobe
 * through run(), so both programs must be on the PATH.
 */
package com.norrera.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** The MediaStore as the picker's answer reaches it: one row whose DATA column is {@link #path}. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pick() sets it before each
         * registration, and null gives a row whose DATA is null.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs exactly one value per column, so this works only when the
            // caller asks for a single column; selection, args and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so callers see everything
        // start-up did.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps Select video and answers the picker with a row whose DATA is the given path. */
    private static void pick(MainActivity activity, String path) {
        Media.path = path;
        // Registered under the authority that MediaStore URIs use, so the activity's query of the
        // picked URI reaches Media.
        Robolectric.setupContentProvider(Media.class, "media");
        activity.btnSelect.performClick();
        // The picker is never really opened; its intent is answered straight away with RESULT_OK
        // and a video URI ending in id 1, which Media answers the same way whatever the id.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "IGTVRotate");
    }

    /** Taps Convert and runs the main thread until the buttons are back on. */
    private static void convert(MainActivity activity) throws InterruptedException {
        activity.btnConvert.performClick();
        // At most 600 rounds of 50 ms, about 30 seconds; each round lets the ffmpeg thread work,
        // then runs whatever it has posted to the main looper.
        for (int i = 0; i < 600 && !activity.btnConvert.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out, the buttons are still disabled and this fails.
        assertTrue(activity.btnConvert.isEnabled() && activity.btnSelect.isEnabled());
    }

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout lets one read drain everything, so the process cannot stall
        // on a full error pipe; the text also serves as the failure message when the exit code is
        // not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    @Test
    public void startShowsScreenAndMakesFolder() {
        MainActivity activity = start();
        for (View view : new View[]{activity.vvSelectVideo, activity.btnSelect, activity.btnConvert,
                activity.rad90, activity.rad180, activity.txtConsole}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        assertEquals(View.GONE, activity.prgBar.getVisibility());
        assertTrue(folder().isDirectory());
        // The FirebaseAnalytics stub logs each event under this tag as its name, a space, then the
        // bundle, so this checks that start-up logged select_content first.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("select_content "));
    }

    @Test
    public void asksForStorageOnlyWhenNotGranted() {
        // A fresh app lacks the storage permission, so start-up requests it; once it is granted, a
        // second start requests nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(WRITE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void selectOpensPickerAndShowsAdOnOddTaps() throws Exception {
        MainActivity activity = start();
        // Read by reflection because the field is private.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(activity);
        activity.btnSelect.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        assertEquals(200, picker.requestCode);
        assertFalse(ad.isLoaded());
        ad.loadAd(new AdRequest.Builder().build());
        // After loadAd the ad is ready; the stub's show() would reset isLoaded to false, so
        // staying true proves this second tap did not show it.
        activity.btnSelect.performClick();
        assertTrue(ad.isLoaded());
    }

    @Test
    public void pickedVideoIsPreviewedAndNoPathSelectsNothing() {
        MainActivity activity = start();
        pick(activity, "/sdcard/clip.mp4");
        assertEquals("/sdcard/clip.mp4", shadowOf(activity.vvSelectVideo).getVideoURIString());
        // A null DATA leaves the activity with no video, so Convert toasts as if nothing had been
        // picked.
        pick(activity, null);
        activity.btnConvert.performClick();
        assertEquals("Please select video file!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertWithNoVideoToasts() {
        MainActivity activity = start();
        activity.btnConvert.performClick();
        assertEquals("Please select video file!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.btnConvert.isEnabled() && activity.btnSelect.isEnabled());
    }

    @Test
    public void convertWritesRotatedVideo() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.mp4");
        // A one-second 64x32 clip, black but for a white 32x16 box drawn at x=0, y=0, filling the
        // top-left quarter.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=size=64x32:d=1,drawbox=w=32:h=16:c=white:t=fill", "-pix_fmt", "yuv420p",
                video.getPath());
        MainActivity activity = start();
        pick(activity, video.getPath());
        // A half turn keeps the size at 64x32, which the dimension check below relies on.
        activity.rad180.setChecked(true);
        folder().delete(); // as when onCreate's mkdirs ran before storage was granted
        convert(activity);
        File[] saved = folder().listFiles();
        // Exactly one file means the conversion made the deleted folder again itself.
        assertEquals(1, saved.length);
        assertTrue(activity.txtConsole.getText().toString().endsWith("Saved File:\nIGTVRotate/" + saved[0].getName()));
        // A 90 degree turn would report 32,64. The next check crops the 32x16 block at x=32, y=16
        // from the first frame only and reads its mean luma, above 128 only when that block is
        // mostly white.
        assertEquals("64,32", run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0",
                saved[0].getPath()));
        // The white top-left quarter turns to the bottom right.
        assertTrue(Double.parseDouble(run("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=" + saved[0].getPath()
                + ",crop=32:16:32:16,signalstats", "-read_intervals", "%+#1", "-show_entries",
                "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0")) > 128);
        // ffmpeg's printed lines, passed to the activity through onProgress, must have been logged
        // under this tag.
        assertFalse(ShadowLog.getLogsForTag("FFMPEGLogP").isEmpty());
    }

    @Test
    public void failedConvertClaimsNoFile() throws Exception {
        // Plain text under an .mp4 name: the picker takes it, and ffmpeg then exits non-zero, so
        // the failure path runs.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.mp4");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("no video here");
        }
        MainActivity activity = start();
        pick(activity, text.getPath());
        convert(activity);
        // The console holds only the failure text, with no Saved File line.
        assertEquals("Conversion failed!", activity.txtConsole.getText().toString());
        // The folder exists but holds nothing; if it were missing, listFiles would return null and
        // this line would throw.
        assertEquals(0, folder().listFiles().length);
    }
}
