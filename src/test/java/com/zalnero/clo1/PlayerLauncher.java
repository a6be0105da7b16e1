/*
 * Runs the video screen that the manifest picks for a file, without a device, and prints whether
 * it plays. Media info is registered before the activity is built. The surface callbacks are then
 * fired by hand and the main looper is idled, so the printed state comes after everything those
 * steps posted.
 */
package com.zalnero.clo1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.zalnero.clo1.activities.VideoControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Starts the app in its host, Robolectric, as a file manager opens a video: an ACTION_VIEW intent
 * for -Dvideo, routed by the manifest. ShadowMediaPlayer stands in for the decoder and takes the
 * clip's length from -Dduration (ms). The surface is created, and the screen's state is printed.
 * mvn test -Dtest=PlayerLauncher -Dvideo=FILE [-Dduration=MS]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    @Test
    public void start() throws Exception {
        // A missing -Dvideo value, or a path that is not a file, stops the run here.
        File video = new File(System.getProperty("video", ""));
        if (!video.isFile()) {
            throw new FileNotFoundException("-Dvideo=" + video);
        }
        Context app = RuntimeEnvironment.getApplication();
        Uri clip = Uri.fromFile(video.getAbsoluteFile());
        // ShadowMediaPlayer rejects a data source it has neither info nor an exception for, so
        // this must come before the build. The 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip),
                new ShadowMediaPlayer.MediaInfo(Integer.getInteger("duration", 60000), 0));

        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(clip, "video/*");
        String screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent)
                .setup().get();
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        // The fake holder only records callbacks and never creates a surface itself, so each
        // surfaceCreated is called here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Throws ClassCastException if the resolved screen does not implement MediaPlayerControl.
        VideoControllerView.MediaPlayerControl player = (VideoControllerView.MediaPlayerControl) activity;
        System.out.println(screen + " " + video);
        System.out.println("playing: " + player.isPlaying() + ", length: " + player.getDuration() + " ms");
        System.out.println("button: " + ((Button) activity.findViewById(R.id.button)).getText());
    }
}
