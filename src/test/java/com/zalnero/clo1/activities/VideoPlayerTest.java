/*
 * Checks VideoPlayer from outside under Robolectric, asserting on its views, player, started
 * intents, toasts and analytics trackers. Most tests begin with open(), which registers the clip's
 * media info and takes the activity through setup(). play() then fires the surface callbacks and
 * idles the looper, and only after that is there a playing player. Whether the file at saved
 * exists when the activity is created decides whether the main button downloads the clip or shares
 * it.
 */
package com.zalnero.clo1.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnero.clo1.R;
import com.zalnero.clo1.adapters.CommentsListAdapter;
import com.zalnero.clo1.data.CommentsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Its 60 000 ms length, registered in open(), is why the controller shows "1:00" and a
     * half-way seek lands on 30 000 ms.
     */
    private static final Uri CLIP = Uri.parse("file:///sdcard/Movies/clip.mp4");
    /**
     * The path where the tests expect the downloaded clip. Both the download request and the
     * shared stream must point here.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "A pasta da Zueira/clip.3gp");

    /** Opens the clip as a file manager would: the manifest routes the intent to VideoPlayer. */
    private ActivityController<VideoPlayer> open() {
        Context app = RuntimeEnvironment.getApplication();
        // Must come before the activity is built, because ShadowMediaPlayer rejects data sources
        // it knows nothing about. The 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, CLIP), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(CLIP, "video/mp4");
        // Fails early if the manifest stops routing video/mp4 views to VideoPlayer.
        assertEquals(VideoPlayer.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(VideoPlayer.class, intent).setup();
    }

    private VideoPlayer play() {
        VideoPlayer activity = open().get();
        // Robolectric's fake surface holder only keeps callbacks, so surfaceCreated is called by
        // hand. The idle then runs whatever the activity posted in response.
        for (SurfaceHolder.Callback callback : shadowOf(activity.videoSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.videoSurface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void touch(VideoPlayer activity) {
        // Calls onTouchEvent directly with a down event at (10, 10), skipping view dispatch.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void playsOnceTheSurfaceExists() {
        VideoPlayer activity = open().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(activity.isPlaying());

        activity = play();
        assertTrue(activity.player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        Uri broken = Uri.parse("file:///sdcard/Movies/broken.mp4");
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, broken), new IOException());
        // Covers two failures: an intent with no data, and a clip whose setDataSource throws the
        // registered IOException. Each one must finish the activity with the same toast.
        for (Uri data : new Uri[]{null, broken}) {
            VideoPlayer failed = Robolectric.buildActivity(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
            assertTrue(failed.isFinishing());
            assertEquals("Não foi possível abrir o vídeo", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void controllerShowsOverJackAndDrivesThePlayer() {
        VideoPlayer early = open().get();
        // A touch before play() must not add the controller, so jack keeps its single child.
        touch(early);
        assertEquals(1, ((ViewGroup) early.findViewById(R.id.jack)).getChildCount());

        VideoPlayer activity = play();
        touch(activity);
        assertSame(activity.findViewById(R.id.jack), activity.controller.getParent());
        // stringForTime(60000): 60 seconds gives "1:00".
        assertEquals("1:00", ((TextView) activity.controller.findViewById(R.id.time)).getText().toString());

        View pause = activity.controller.findViewById(R.id.pause);
        // Each click goes through isPlaying: a playing clip pauses and a paused one starts.
        pause.performClick();
        assertFalse(activity.player.isPlaying());
        pause.performClick();
        assertTrue(activity.player.isPlaying());

        SeekBar bar = activity.controller.findViewById(R.id.mediacontroller_progress);
        // Calls the listener directly as if the user dragged the bar: 60 000 × 500 / 1000 = 30 000
        // ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, activity.player.getCurrentPosition());

        // Four seconds is past the controller's 3000 ms TIMEOUT, so its hide runnable has removed
        // it from jack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(activity.controller.getParent());
    }

    @Test
    public void fullScreenButtonGoesHome() {
        VideoPlayer activity = play();
        touch(activity);
        // The controller calls toggleFullScreen on its MediaPlayerControl. The test expects that
        // call to open MainActivity and finish the player.
        activity.controller.findViewById(R.id.fullscreen).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadEnqueuesTheFileThatOnCreateChecks() {
        VideoPlayer activity = open().get();
        Button button = activity.findViewById(R.id.button);
        // Expects the download branch, which depends on saved being absent when the activity was
        // created.
        button.performClick();

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(activity.downloadFileUrl), shadowOf(request).getUri());
        // The request must write to the same path that the share branch later looks for.
        assertEquals(Uri.fromFile(saved), shadowOf(request).getDestination());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar3).getVisibility());
    }

    @Test
    public void savedClipIsSentOnWhatsApp() throws Exception {
        saved.getParentFile().mkdirs();
        // Three bytes, so the shared stream must report a SIZE of 3.
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        VideoPlayer activity = open().get();
        Button button = activity.findViewById(R.id.button);
        assertEquals("ENVIAR NO WHATSAPP", button.getText().toString());

        button.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("video/mp4", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor found = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(found.moveToFirst());
            assertEquals("clip.3gp", found.getString(found.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, found.getLong(found.getColumnIndex(OpenableColumns.SIZE)));
        }

        // From here on, an intent that no activity matches makes startActivity throw
        // ActivityNotFoundException, as on a device without the target app.
        shadowOf(activity.getApplication()).checkActivities(true);
        button.performClick();
        assertEquals("WhatsApp não está instalado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asyncTaskSavesTheWholeClip() throws Exception {
        byte[] body = new byte[5001];
        // Seed 1 gives the same bytes on every run. 5001 is odd, so no power-of-two buffer size
        // divides it, and the copy must handle a short final read.
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /clip.3gp gives its length, /chunked/ doesn't (-1).
        String[] paths = {"/clip.3gp", "/chunked/"};
        for (String path : paths) {
            server.createContext(path, exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "video/3gpp");
                // A response length of 0 makes HttpServer send the body chunked, with no
                // Content-Length header.
                exchange.sendResponseHeaders(200, path.equals("/chunked/") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        try {
            for (String path : paths) {
                // Deleted first so that each path's run must write the whole file itself.
                saved.delete();
                VideoPlayer activity = open().get();
                // MyAsyncTask is an inner class, so it needs an enclosing VideoPlayer instance.
                VideoPlayer.MyAsyncTask task = activity.new MyAsyncTask(activity);
                // get() waits for the background download. The idle then runs the main-thread
                // callbacks it posted, such as onPostExecute.
                task.execute("http://127.0.0.1:" + server.getAddress().getPort() + path).get();
                shadowOf(Looper.getMainLooper()).idle();

                assertTrue(Arrays.equals(body, Files.readAllBytes(saved.toPath())));
                ProgressBar bar = activity.findViewById(R.id.progressBar3);
                // Progress must reach 100 even on the chunked path, where the total length is
                // unknown.
                assertEquals(100, bar.getProgress());
                assertEquals(View.GONE, bar.getVisibility());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.postActionAreaRight).getVisibility());
                assertEquals("ENVIAR NO WHATSAPP", ((TextView) activity.findViewById(R.id.SHARE_TEXT)).getText().toString());
            }
        } finally {
            // stop(0) closes the server without waiting. It sits in finally so that a failed
            // assertion still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void rotatingHidesAndShowsTheSideViews() {
        ActivityController<VideoPlayer> controller = open();
        VideoPlayer activity = controller.get();
        // Copies the current configuration so that only the orientation differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // configurationChange keeps the same instance only when the manifest declares that the
        // activity handles these changes itself. Otherwise Robolectric recreates it, and the views
        // checked below would belong to a new activity.
        assertSame(activity, controller.get());
        assertEquals(View.GONE, activity.findViewById(R.id.postActionAreaRight).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeComments).getVisibility());

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.postActionAreaRight).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeComments).getVisibility());
    }

    @Test
    public void leavingFinishesAndReleasesThePlayer() {
        ActivityController<VideoPlayer> controller = open();
        VideoPlayer activity = controller.get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Kept before destroy because the activity nulls its field. The shadow's END state means
        // release() was called.
        MediaPlayer player = activity.player;
        controller.pause().stop().destroy();
        assertNull(activity.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        VideoPlayer other = play();
        // Losing the surface while playing must also finish the activity.
        other.surfaceDestroyed(other.videoSurface.getHolder());
        assertTrue(other.isFinishing());
    }

    @Test
    public void commentsShowAsRows() {
        RecyclerView list = open().get().findViewById(R.id.commentsList);
        assertTrue(list.getAdapter() instanceof CommentsListAdapter);
        assertEquals(LinearLayoutManager.VERTICAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());

        List<CommentsItem> items = new ArrayList<>();
        // A fresh adapter over a list that is still empty. The item is added afterwards to check
        // that the adapter reads the live list.
        CommentsListAdapter adapter = new CommentsListAdapter(list.getContext(), items);
        list.setAdapter(adapter);
        items.add(new CommentsItem("Muito bom"));
        adapter.notifyDataSetChanged();
        // RecyclerView creates rows only during layout, so it is measured and laid out at a fixed
        // 480 × 800 before the children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        assertEquals("Muito bom", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void pageBridgeOpensScreensAndLinks() {
        VideoPlayer activity = open().get();
        // Fetches the object the activity registered under the JavaScript name "Android". The cast
        // fails if an object of another type was registered.
        VideoPlayer.WebViewJavaScriptInterface bridge = (VideoPlayer.WebViewJavaScriptInterface)
                shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getJavascriptInterface("Android");

        bridge.makeToast("Oi", false);
        assertEquals("Oi", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes intents in the order they were started, so each check
        // below reads the intent from the call just before it.
        bridge.SendToApp("https://media.example/post");
        assertEquals(Uri.parse("https://media.example/post"), shadowOf(activity).getNextStartedActivity().getData());
        bridge.Comentarios();
        // Comentarios is expected to start the YouTube play intent for video id 0.
        assertEquals(Uri.parse("vnd.youtube:0"), shadowOf(activity).getNextStartedActivity().getData());
        bridge.NextVideo("v1", "7", "https://media.example/v1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeVideoPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals("v1", next.getStringExtra("videoID"));
        assertEquals("7", next.getStringExtra("postID"));
        assertEquals("https://media.example/v1", next.getStringExtra("url"));
        // NextVideo also finishes this screen. BackList below therefore runs on a fresh instance,
        // whose isFinishing starts out false.
        assertTrue(activity.isFinishing());

        VideoPlayer other = open().get();
        // Built directly instead of fetched from the WebView.
        other.new WebViewJavaScriptInterface(other).BackList();
        assertTrue(other.isFinishing());
    }

    @Test
    public void hitsReachBothTrackers() {
        VideoPlayer activity = open().get();
        MyApp app = (MyApp) activity.getApplication();
        // "&cd" is the screen-name field that setScreenName writes, so both trackers got "Player
        // Interno" while the activity was being created.
        assertEquals("Player Interno", app.appTracker.get("&cd"));
        assertEquals("Player Interno", app.globalTracker.get("&cd"));

        // The click's hit is expected to rename only the app tracker's screen. The global tracker
        // keeps "Player Interno", as sendBothAnalyticsEvent does when the second name is null.
        activity.findViewById(R.id.button).performClick();
        assertEquals("Youtube", app.appTracker.get("&cd"));
        assertEquals("Player Interno", app.globalTracker.get("&cd"));
    }
}
