/*
 * Plays the video whose URI arrives in the launching intent's data, using a MediaPlayer drawn on a
 * SurfaceView and driven by a VideoControllerView. Playback happens in three steps: onCreate sets
 * the data source, surfaceCreated attaches the display and calls prepareAsync, and onPrepared
 * wires up the controller and starts playing. The controller then calls back into this activity's
 * MediaPlayerControl methods, which forward to the same player field. A button either shares a
 * previously downloaded copy of a fixed URL or asks DownloadManager to save it to that same path.
 * A WebView gets a JavaScript bridge whose methods open other screens or links and log analytics
 * events.
 */
package com.zalnero.clo1.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeIntents;
import com.zalnero.clo1.R;
import com.zalnero.clo1.adapters.CommentsListAdapter;
import com.zalnero.clo1.data.CommentsItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The player field is created in onCreate and nulled in onDestroy; the getters below return 0 or
 * false while it is null, but pause, seekTo and start call it directly.
 */
public class VideoPlayer extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, VideoControllerView.MediaPlayerControl {

    private ImageView picture;
    private VideoView videoOne;
    /**
     * onCreate sets this to "0", and Comentarios passes it to YouTubeIntents as the video to open.
     */
    private String videoID = null;
    private String fileName;
    DownloadManager downloadManager;
    private ProgressBar progressbar;
    /**
     * Holds the id that DownloadManager.enqueue returns for the latest request made from the
     * button.
     */
    private long myDownloadReference;
    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;
    private WebView webView;
    private final String IMAGE_URL = "http://media.example/clip.3gp";
    /**
     * Serves as both the progress bar's maximum and the number of progress steps MyAsyncTask
     * publishes.
     */
    private int PROGRESS_BAR_MAX = 100;
    /**
     * Both the download request and the local file name come from this URL; its last path segment
     * becomes fileName.
     */
    String downloadFileUrl = "http://media.example/clip.3gp";
    private String TAG = "download";
    private String ImageID = null;
    private Activity mActivity;
    SurfaceView videoSurface;
    MediaPlayer player;
    VideoControllerView controller;
    ProgressBar mProgress;

    private LinearLayout comentarios;
    public LinearLayoutManager layoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Intent mIntent;
    static final String APP_ID = "YOUR_APP_ID";
    static final String ZONE_ID = "YOUR_ZONE_ID";
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    private RecyclerView commentsList;
    private List<CommentsItem> mCommentsItem;
    private CommentsListAdapter mCommentsListAdapter;
    private ImageButton addCommentBtn;
    private EditText commentField;
    private int postID;
    InterstitialAd mInterstitialAd;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);



        videoID = "0";
        // Must run after setContentView, because it looks up views in the inflated layout.
        initializeView();
        postID = 0;

        // This URI is the video that plays; a null value closes the screen through the check
        // below.
        final Uri data = getIntent().getData();
        mActivity = this;
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge object under the name "Android", for example by calling
        // Android.BackList().
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "Android");

        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        // With the holder format set to TRANSPARENT below, this puts the video surface above the
        // rest of the window.
        videoSurface.setZOrderOnTop(true);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.setFormat(PixelFormat.TRANSPARENT);
        // Registering the callback is what later triggers surfaceCreated, which starts
        // preparation; before that point the player only has its data source.
        videoHolder.addCallback(this);


        // The player exists before the surface does, so surfaceCreated can attach it as soon as
        // the holder is ready.
        player = new MediaPlayer();
        controller = new VideoControllerView(this);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner stays visible until onPrepared hides it.
        mProgress.setVisibility(View.VISIBLE);
        boolean opened = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // setDataSource must succeed here, before prepareAsync runs in surfaceCreated. Without
            // a video, or if it throws, the screen closes below.
            if (data == null) {
                throw new IOException("Intent sem vídeo");
            }
            player.setDataSource(this, data);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // This is reached only after the source and both listeners are set, so any of the four
            // caught exceptions leaves opened false.
            opened = true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!opened) {
            Toast.makeText(this, "Não foi possível abrir o vídeo", Toast.LENGTH_LONG).show();
            // finish only schedules the close; the rest of onCreate still runs, so the code below
            // must not rely on the player being usable.
            finish();
        }

        ((MyApp) getApplicationContext()).sendBothAnalyticsScreen("Player Interno");

        // lastIndexOf('/') + 1 keeps what follows the last slash; with no slash, lastIndexOf
        // returns -1 and the whole string is kept from index 0.
        fileName = downloadFileUrl.substring(downloadFileUrl.lastIndexOf('/') + 1);
        final Button button = (Button) findViewById(R.id.button);
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/A pasta da Zueira/", fileName);
        // Existence is checked only once, here, so a download that finishes while the screen is
        // open does not switch this button to sharing.
        if (file.exists()) {
            button.setText("ENVIAR NO WHATSAPP");
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MyApp) getApplicationContext()).sendBothAnalyticsEvent(new String[]{"Youtube", null}, new HitBuilders.EventBuilder()
                            .setCategory("Vídeos")
                            .setAction("Enviando video já BAIXADO")
                            .setLabel(downloadFileUrl)
                            .setValue(1));

                    /// API PARA ENVIAR DIRETO PARA WHATSAPP
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    String subject = "Veja mais em media.example";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    // The authority string must match a FileProvider the app declares, or
                    // getUriForFile throws IllegalArgumentException.
                    Uri myUri = FileProvider.getUriForFile(VideoPlayer.this, "com.zalnero.clo1.fileprovider", file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                    // This flag lets the receiving app read the content URI without having storage
                    // access of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    // This share targets a single package. If that app is not installed, a toast
                    // says so.
                    shareIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(VideoPlayer.this, "WhatsApp não está instalado", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ((MyApp) getApplicationContext()).sendBothAnalyticsEvent(new String[]{"Youtube", null}, new HitBuilders.EventBuilder()
                            .setCategory("Vídeos")
                            .setAction("Baixando vídeo")
                            .setLabel(downloadFileUrl)
                            .setValue(1));

                    // The system download service runs the transfer outside this activity, so it
                    // continues if the screen closes.
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri Download_Uri = Uri.parse(downloadFileUrl);
                    DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

                    request.setDescription("Salvando em 'A pasta da Zueira' ")
                            .setTitle("Baixando Vídeo");
                    // The destination is the same file onCreate checks. A later launch therefore
                    // finds it and offers the share action.
                    request.setDestinationUri(Uri.fromFile(file));
                    request.setVisibleInDownloadsUi(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Either Wi-Fi or mobile data may carry this download.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE);
                    // enqueue returns at once with an id; the file appears at the destination only
                    // after the system finishes the transfer.
                    myDownloadReference = downloadManager.enqueue(request);

                    final Button button = (Button) findViewById(R.id.button);
                    // Hiding the button keeps a second tap from enqueueing another request for the
                    // same file.
                    button.setVisibility(View.GONE);

                    ProgressBar mProgress = (ProgressBar) findViewById(R.id.progressBar3);
                    mProgress.setVisibility(View.VISIBLE);

                }
            });

        }
    }



    /**
     * Setting player to null after release makes the null checks in the getters and surfaceCreated
     * skip the released instance.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch brings up the controller; returning false reports the event as not consumed.
        controller.show();
        return false;
    }

    // Implement SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // prepareAsync returns at once, and onPrepared runs once the player is ready; the data
        // source must already be set by onCreate.
        if (player != null) {
            player.setDisplay(holder);
            player.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface, for example when leaving the screen, ends the activity instead of
        // keeping the player running without a display.
        finish();
    }

    // End SurfaceHolder.Callback
    // Implement MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The controller is attached only once the player is prepared, so the duration and
        // position it reads are valid.
        controller.setMediaPlayer(this);
        controller.setAnchorView((LinearLayout) findViewById(R.id.jack));
        player.start();
        mProgress.setVisibility(View.GONE);
    }

    // End MediaPlayer.OnPreparedListener
    // Implement MediaPlayer.OnCompletionListener

    public void onCompletion(MediaPlayer mp) {
    }

    // End MediaPlayer.OnCompletionListener
    // Implement VideoControllerView.MediaPlayerControl
    @Override
    public boolean canPause() {
        // The controller may always offer pause and both seek directions; all three methods here
        // return true.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is always reported as 0.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (player != null) {
            // MediaPlayer reports this position, and the duration below, in milliseconds.
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {

        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public void pause() {
        player.pause();

    }

    @Override
    public void seekTo(int i) {
        player.seekTo(i);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * The controller's full-screen action here logs an event, opens MainActivity and closes this
     * screen, without changing any size.
     */
    @Override
    public void toggleFullScreen() {

        ((MyApp) mActivity.getApplicationContext()).sendBothAnalyticsEvent(new String[]{"VideoPlayer", null}, new HitBuilders.EventBuilder()
                .setCategory("Player")
                .setAction("gohome")
                .setLabel("click")
                .setValue(1));

        Intent MainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(MainIntent);
        finish();

    }

    /**
     * Landscape hides the side action area and the comments list; portrait shows them again; any
     * other orientation value leaves both as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final LinearLayout postActionAreaRight = (LinearLayout) findViewById(R.id.postActionAreaRight);
        final SwipeRefreshLayout custom = (SwipeRefreshLayout) findViewById(R.id.swipeComments);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            postActionAreaRight.setVisibility(View.GONE);
            custom.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            postActionAreaRight.setVisibility(View.VISIBLE);
            custom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the comments list around an empty ArrayList with a vertical LinearLayoutManager, and
     * looks up the comment input views.
     */
    private void initializeView() {
        commentsList = (RecyclerView) findViewById(R.id.commentsList);
        mCommentsItem = new ArrayList<>();
        mCommentsListAdapter = new CommentsListAdapter(this, mCommentsItem);
        commentsList.setAdapter(mCommentsListAdapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        commentsList.setLayoutManager(layoutManager);

        addCommentBtn = (ImageButton) findViewById(R.id.addCommentBtn);
        commentField = (EditText) findViewById(R.id.commentField);

    }

    protected void onResume() {
        super.onResume();

    }

    protected void onPause() {
        super.onPause();

    }

    /**
     * Back always closes this screen at once, without going through the default handling.
     */
    public void onBackPressed() {

        finish();
    }

    public class WebViewJavaScriptInterface {

        private Context context;

        /*
         * Context used for showing toasts
         */
        public WebViewJavaScriptInterface(Context context) {
            this.context = context;

        }

        /*
         * These methods are called from JavaScript in the WebView, so they
         * need the "@JavascriptInterface" annotation
         */

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            // The boolean from the page chooses between the long and short toast durations.
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();

        }

        @JavascriptInterface
        public void BackList() {


            // finish does not end this method, so the analytics event below is still sent.
            finish();
            ((MyApp) mActivity.getApplicationContext()).sendBothAnalyticsEvent(new String[]{"VideoPlayer", null}, new HitBuilders.EventBuilder()
                    .setCategory("JAVA")
                    .setAction("BackList")
                    .setLabel("click")
                    .setValue(1));
        }

        /**
         * The parameters shadow the fields videoID and postID, so the extras carry the strings
         * passed in from JavaScript.
         */
        @JavascriptInterface
        public void NextVideo(String videoID, String postID, String url) {

            /** Creating an intent which points to the YoutubeVideoPlayer class */
            Intent youtubeVideoIntent = new Intent(getApplicationContext(), YoutubeVideoPlayer.class);

            /** Put the post ID, video ID and URL into Intent extras */
            youtubeVideoIntent.putExtra("postID", postID);
            youtubeVideoIntent.putExtra("videoID", videoID);
            youtubeVideoIntent.putExtra("url", url);


            /** Start New Activity by passing the intent */
            startActivity(youtubeVideoIntent);

            // This player closes once the next screen has been requested, so it does not stay on
            // the back stack.
            finish();

            ((MyApp) mActivity.getApplicationContext()).sendBothAnalyticsEvent(new String[]{"VideoPlayer", null}, new HitBuilders.EventBuilder()
                    .setCategory("JAVA")
                    .setAction("NextVideo")
                    .setLabel("click")
                    .setValue(1));
        }

        @JavascriptInterface
        public void Comentarios() {

            // Opens the video named by the videoID field, which onCreate sets to "0", through the
            // intent YouTubeIntents builds.
            startActivity(YouTubeIntents.createPlayVideoIntent(getApplicationContext(), videoID));

            ((MyApp) mActivity.getApplicationContext()).sendBothAnalyticsEvent(new String[]{"VideoPlayer", null}, new HitBuilders.EventBuilder()
                    .setCategory("JAVA")
                    .setAction("Comentarios")
                    .setLabel("click")
                    .setValue(1));

        }

        @JavascriptInterface
        public void SendToApp(String URLLink) {

            // Whatever string the page passes is parsed and handed to ACTION_VIEW, so the system
            // picks the app that handles that URI.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URLLink)));

            ((MyApp) mActivity.getApplicationContext()).sendBothAnalyticsEvent(new String[]{"VideoPlayer", null}, new HitBuilders.EventBuilder()
                    .setCategory("JAVA")
                    .setAction("SendToApp")
                    .setLabel("click")
                    .setValue(1));

        }
    }


    /**
     * Downloads the URL given as its first parameter into the external folder that onCreate
     * checks, moving the outer progressbar from 1 to 100.
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, String> {

        private String TAG = "asyncTask";
        private Context context;
        private ProgressDialog progressDialog;

        public MyAsyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, and binds the outer progressbar field
            // that onProgressUpdate and onPostExecute use later.
            progressbar = (ProgressBar) findViewById(R.id.progressBar3);
            progressbar.setMax(PROGRESS_BAR_MAX);
        }

        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;

            // On success the task returns this internal path as its result.
            String path = context.getFilesDir() + File.separator + "file_max.mp4";


            File sdCardRoot = new File(Environment.getExternalStorageDirectory() + "/A pasta da Zueira/");

            if (!sdCardRoot.exists()) {
                // mkdirs also creates any missing parent folders.
                sdCardRoot.mkdirs();

            }

            // Because this uses the same name rule as onCreate, the file written here is the one
            // that onCreate later detects.
            String fileName = downloadFileUrl.substring(downloadFileUrl.lastIndexOf('/') + 1);
            File myFile = new File(sdCardRoot, fileName);

            try {
                // An absent params[0] throws ArrayIndexOutOfBoundsException, a RuntimeException,
                // which the catch below turns into a null result.
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                // An unknown length (-1) counts as 0: the reads below then ask for nothing.
                int imageLength = Math.max(urlConnection.getContentLength(), 0);

                InputStream is = (InputStream) url.getContent();

                byte[] imageData = new byte[imageLength];
                // Each of the first 99 reads asks for at most one hundredth of the length, rounded
                // up, and never more than is left: 1,000 bytes gives 10 per read. The loop
                // publishes 1 through 99, or stops at the stream's end, and the finally block
                // publishes the final 100.
                int buffersize = (int) Math.ceil((double) imageLength / PROGRESS_BAR_MAX);
                int downloaded = 0;
                int read;
                // With PROGRESS_BAR_MAX at 100, i runs from 1 to 99.
                for (int i = 1; i < PROGRESS_BAR_MAX; i++) {
                    read = is.read(imageData, downloaded, Math.min(buffersize, imageLength - downloaded));
                    if (read == -1) {
                        break;
                    }
                    downloaded += read;
                    publishProgress(i);
                }
                is.close();


                // This second pass copies the connection's stream to myFile one byte at a time;
                // BufferedInputStream serves most of those single-byte reads from its buffer.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                FileOutputStream out = new FileOutputStream(myFile);
                for (int data = in.read(); data != -1; data = in.read()) {
                    out.write(data);
                }
                out.close();
                in.close();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // A null path tells onPostExecute that the download failed.
                path = null;
            } finally {
                // Any failure still ends the progress, and returns null instead of the path
                if (null != urlConnection) {
                    urlConnection.disconnect();

                }
                publishProgress(PROGRESS_BAR_MAX);
                // On success this hands back this path, never the file written under sdCardRoot.
                return path;
            }
        }

        /**
         * Runs on the main thread with each value passed to publishProgress; only the first value
         * is used.
         */
        protected void onProgressUpdate(Integer... progress) {
            progressbar.setProgress(progress[0]);
        }

        /**
         * This runs after every doInBackground, and reveals the share area only when it succeeded.
         */
        protected void onPostExecute(String imagePath) {
            super.onPostExecute(imagePath);
            // The bar is hidden whether the task succeeded or failed.
            progressbar.setVisibility(View.GONE);
            if (imagePath == null) {
                return;
            }
            LinearLayout postActionAreaRight = (LinearLayout) findViewById(R.id.postActionAreaRight);
            // The share area and its label change only after a successful download.
            postActionAreaRight.setVisibility(View.VISIBLE);
            TextView TextButton = (TextView) findViewById(R.id.SHARE_TEXT);
            TextButton.setText("ENVIAR NO WHATSAPP");
        }
    }


    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // onReceive is empty, so any broadcast delivered to this receiver is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

}
