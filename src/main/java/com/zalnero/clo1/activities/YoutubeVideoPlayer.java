package com.zalnero.clo1.activities;

import android.app.Activity;

/**
 * The YouTube player screen. The page bridge opens it with the extras postID, videoID and url.
 */
public class YoutubeVideoPlayer extends Activity {
}
