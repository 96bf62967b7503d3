package com.veltanix.llxx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLSPManager;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.llxx.vendor.neutvplayer.NeutvPlayerVideoView;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the study tests: entry, class start, the player, the camera, the clock. */
public abstract class StudyTestCase extends AppTestCase {

    public static final String WHO = "S0001", SKIN = "#F2C7A5", VIDEO = "http://remote.example:40010/video/";

    /** The camera and storage permissions are granted. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Enters llxx through cxjt's hand-off and waits for the TCP link. */
    public static ActivityController<MainActivity> enter() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, EntryTest.handOffIntent()).setup();
        ListView list = main.get().findViewById(R.id.listView);
        assertTrue(Wait.until(() -> list.getOnItemClickListener() != null && TheoryManager.getInstance().isSeverConnect, 20000));
        return main;
    }

    /** The activity a started last (waiting up to ms for one), taken off both of the host's lists. */
    public static Intent started(Activity a, long ms) {
        assertTrue(Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null, ms));
        shadowOf(a).getNextStartedActivityForResult();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Plays the camera app for a's pending capture: a JPEG of one colour at its output file. */
    public static void camera(Activity a, String colour) throws IOException {
        EntryTest.shoot(a, android.graphics.Color.parseColor(colour));
    }

    /** From the menu: course list, a course (K001 resumed, K002, K003), face check, class start ("ks"); the player's intent. */
    public static Intent startClass(ActivityController<MainActivity> c, int course) throws Exception {
        MainActivity main = c.get();
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, started(main, 0)).setup().get();
        ListView courses = list.findViewById(R.id.listView);
        assertTrue(Wait.until(() -> courses.getAdapter().getCount() == 3, 10000));
        shadowOf(courses).performItemClick(course);
        if (course == 0) {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
        camera(list, SKIN);
        Intent play = started(list, 10000);
        assertTrue(TheoryManager.getInstance().isStart);
        for (String v : new String[]{"V0101", "V0102", "V0201", "V0202", "V0301"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO + v + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(v.equals("V0201") ? 30000 : 600000, 0));
        }
        return play;
    }

    /** Opens the player and waits until it plays; the host never tells a window it is shown, and a Chronometer
     *  only ticks in a shown window, so the test tells it. */
    public static ActivityController<VideoPlayActivity> play(Intent intent) {
        ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        c.get().findViewById(R.id.chronometerplay).dispatchWindowVisibilityChanged(View.VISIBLE);
        NeutvPlayerVideoView view = c.get().findViewById(R.id.videoView);
        assertTrue(Wait.until(() -> view.getPlayer() != null && view.getPlayer().isPlaying(), 10000));
        return c;
    }

    /** Advances the clock a second at a time (the chronometer ticks) until cond holds, at most max seconds. */
    public static void study(int max, BooleanSupplier cond) {
        for (int i = 0; i < max && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Slices kept in the app's storage (waiting to go up or for their answer). */
    public static int stored() {
        return new XLSPManager().getTheoryInfo(RuntimeEnvironment.getApplication()).size();
    }

    /** courseId's source as the backend now gives it (the progress uploads land there). */
    public static JsonObject source(String courseId, String sourceId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://remote.example:40010/api/v1/getSourceInfo/" + courseId).openConnection();
            c.setRequestProperty("Authorization", Backend.currentToken(WHO));
            try (InputStream in = c.getInputStream()) {
                for (var w : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("record")) {
                    for (var src : w.getAsJsonObject().getAsJsonArray("sourceinfolist")) {
                        if (src.getAsJsonObject().get("sourceid").getAsString().equals(sourceId)) {
                            return src.getAsJsonObject();
                        }
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
