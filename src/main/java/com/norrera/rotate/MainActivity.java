/*
 * Lets the user pick a video, previews it muted, and writes a rotated copy with an FFmpeg filter
 * into the IGTVRotate folder, while showing interstitial ads along the way. onCreate wires the
 * views, checks or requests write access, makes sure the output folder exists and installs two
 * click listeners. The select button opens the media picker. Its result comes back through
 * onActivityResult, which resolves a file path with getPath and sets selectfile. The convert
 * button starts FFmpeg only when selectfile is true, and the response handler reports progress and
 * outcome on screen.
 */
package com.norrera.rotate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Lets the user pick a video, rotates it with FFmpeg filters and writes the result
 * into the IGTVRotate folder on external storage.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Reloaded by its listener after every close, so a fresh ad is usually ready for the next
     * showInterstitial call.
     */
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    boolean izinler = false;
    private Handler handler = new Handler();
    /**
     * Counts onProgress messages of the current run, not decoded frames, and is reset to 0 before
     * each conversion.
     */
    int counter = 0;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    Button btnSelect,btnConvert;
    /**
     * File path read from the MediaStore DATA column and passed to FFmpeg as the -i input.
     */
    String selectedVideoPath = "";
    VideoView vvSelectVideo;
    TextView txtConsole;
    ProgressBar prgBar;
    /**
     * Gates the convert button; it is true only after onActivityResult obtained a non-null path.
     */
    boolean selectfile = false;
    RadioButton rad90,rad180;
    /**
     * Counts taps on the select button; the check happens before the increment, so ads are offered
     * on the 1st, 3rd and 5th taps (reksay 0, 2, 4).
     */
    int reksay=0;
    /**
     * Starts as the 90 degree filter and keeps the last chosen value when neither radio button is
     * checked.
     */
    String rotate = "transpose=1";
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        //FIREBASE
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // One SELECT_CONTENT analytics event is logged each time the activity is created.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Main");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        //INTER
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        btnSelect = findViewById(R.id.btnSelect);
        btnConvert = findViewById(R.id.btnConvert);
        txtConsole = findViewById(R.id.txtConsole);
        prgBar = findViewById(R.id.prgBar);
        vvSelectVideo = findViewById(R.id.vvSelectVideo);
        rad90 = findViewById(R.id.rad90);
        rad180 = findViewById(R.id.rad180);
        prgBar.setVisibility(View.GONE);
        // Runtime permissions exist only from Android M; on older versions the manifest grant
        // applies at install, so the flag is simply true.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            izinler =  hasPermissions(getApplicationContext(),"android.permission.WRITE_EXTERNAL_STORAGE");
        }else{
            izinler = true;
        }
        if(!izinler){
            String[] Permission = new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            };

            // The dialog is asynchronous: this call returns before the user answers, so the lines
            // below run without the grant being known.
            requestPermissions(Permission, 200);
            izinler = true;
        }

        // Created only when absent; mkdirs does nothing if the folder already exists.
        File yeniKlasor = new File(Environment.getExternalStorageDirectory(), "IGTVRotate");
        if (!yeniKlasor.exists()) {
            yeniKlasor.mkdirs();
        }

        // The support check only writes a log line; conversion is not blocked when it reports
        // false.
        FFmpeg ffmpeg = FFmpeg.getInstance(MainActivity.this);
        if (ffmpeg.isSupported()) {
            Log.i("Destek","Destekliyor");
        } else {
            Log.i("Destek","desteklemiyor");
        }
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(reksay%2==0){
                    showInterstitial();//REKLAM
                }
                reksay++;
                // Picks from the external video collection; the chosen item returns to
                // onActivityResult with request code 200.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 200);

            }
        });
        btnConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are disabled before selectfile is checked, so a second tap cannot
                // start a parallel run; the else branch turns them back on.
                btnConvert.setEnabled(false);
                btnSelect.setEnabled(false);
                if(selectfile){
                    if(rad90.isChecked()){
                        // In FFmpeg, transpose=1 turns frames 90 degrees clockwise and hflip,vflip
                        // turns them 180 degrees.
                        rotate = "transpose=1";
                    }
                    if(rad180.isChecked()){
                        rotate = "hflip,vflip";
                    }
                    counter = 0;
                    // The 14-digit stamp goes down to seconds, so two runs started within the same
                    // second produce the same output name.
                    final String zaman = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    // Made again here, as the one in onCreate may have run before storage was granted.
                    yeniKlasor.mkdirs();
                    // Argument order is -i input, -vf filter chain, then the output path, which
                    // FFmpeg treats as its last positional argument.
                    String[] array = new String[]{"-i",selectedVideoPath,"-vf",rotate, new File(yeniKlasor, "IGTVRotate_"+zaman+".mp4").getPath()};
                    // Runs asynchronously; the callbacks below update the views as the run
                    // proceeds.
                    FFmpeg.getInstance(getApplicationContext()).execute(array, new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onStart() {
                            prgBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.i("FFMPEGLogP",message);
                            // The value is shown before the increment, so the first message
                            // displays FRAME : 0.
                            txtConsole.setText("FRAME : "+counter);
                            counter++;
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.i("FFMPEGLogF",message);
                            txtConsole.setText("Conversion failed!");
                        }

                        @Override
                        public void onSuccess(String message) {
                            Log.i("FFMPEGLogS",message);
                            // Reuses zaman, so the name shown matches the file passed to FFmpeg.
                            txtConsole.setText("GREAT!\nThank you for your patience\n\nSaved File:\nIGTVRotate/IGTVRotate_"+zaman+".mp4");
                        }

                        @Override
                        public void onFinish() {
                            // The handler calls this after either onSuccess or onFailure, so the
                            // re-enabled buttons follow both outcomes.
                            prgBar.setVisibility(View.GONE);
                            btnConvert.setEnabled(true);
                            btnSelect.setEnabled(true);
                            showInterstitial();//REKLAM
                        }
                    });
                }else{
                    btnConvert.setEnabled(true);
                    btnSelect.setEnabled(true);
                    Toast.makeText(getApplicationContext(),"Please select video file!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Does nothing when the ad has not finished loading, so such a tap simply shows no ad.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous selection and selectfile untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                selectedVideoPath = getPath(data.getData());
                // A null path clears selectfile, so the next convert tap shows the toast instead
                // of running FFmpeg.
                if (selectedVideoPath == null) {
                    Log.e("nulllll","selected video path = null!");
                    selectfile = false;
                    btnConvert.setEnabled(true);
                    btnSelect.setEnabled(true);
                } else {
                    Log.i("pathhhh",selectedVideoPath);
                    selectfile= true;
                    // The plain path is parsed into a Uri so the VideoView can play the preview.
                    Uri uri = Uri.parse(selectedVideoPath);
                    vvSelectVideo.setVideoURI(uri);
                    vvSelectVideo.start();
                    vvSelectVideo.requestFocus();
                    vvSelectVideo
                            .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Runs once playback is prepared and mutes only the preview,
                                    // not the output file.
                                    mp.setVolume(0, 0);
                                }
                            });
                }
            }
        }
    }

    /**
     * Queries the single DATA column for the picked Uri and returns the value in the first row.
     * managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(projection[0]);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
}
