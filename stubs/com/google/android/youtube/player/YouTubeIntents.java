/*
 * Small replacement for the YouTube app's YouTubeIntents, which no registry serves here. It holds
 * only the call that VideoPlayer makes.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    /** An ACTION_VIEW intent that plays the video in the YouTube app. */
    public static Intent createPlayVideoIntent(Context context, String videoId) {
        // The context argument is ignored here, while the real class uses it in building the
        // intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
    }
}
