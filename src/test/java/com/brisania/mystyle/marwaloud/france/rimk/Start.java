/*
 * A command-line driver: main hands its arguments to a single JUnit run through the "start.args"
 * system property, and its exit status reflects whether that run succeeded. run() loads the songs
 * from a tab-separated file and registers each length with the shadow player. It then starts and
 * binds PlayerService and applies standard-input commands one line at a time. After the start and
 * after each command, idle() prints the notification, the track, any new broadcasts and the open
 * preview.
 */
package com.brisania.mystyle.marwaloud.france.rimk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: ./start ACTIVITY SELECTED SONGS.tsv runs PlayerService with Robolectric as Android's host and
 * reads commands from standard input. The media decoder is a device: its plain stand-in is Robolectric's
 * ShadowMediaPlayer, given each track's length under its URL as written and with spaces as %20.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Printed for any unknown first word, and also for a blank line, which splits into one empty
     * word.
     */
    static final String HELP = "commands: play, pause, next, previous, close, open, toggle, wait N";
    /**
     * Only these actions are printed; other broadcasts are skipped but still counted by printed.
     */
    static final List<String> SENT = List.of(PlayerService.ACTION_PLAY_START, PlayerService.ACTION_PLAY_CHANGE, PlayerService.ACTION_PLAY_COMPLETED);

    final Application app = RuntimeEnvironment.getApplication();
    PlayerService service;
    PreviewActivity preview;
    /**
     * Index into the growing list of broadcasts, so each one is printed once.
     */
    int printed; //broadcasts already printed

    public static void main(String[] args) {
        // Arguments are joined with newlines and split again in run(), so an argument that itself
        // holds a newline would shift the ones after it.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Expects at least three arguments: the activity mode, the selected index and the path of
        // the TSV file.
        String[] args = System.getProperty("start.args").split("\n");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            String[] f = line.split("\t");
            // Skips lines with fewer than five tab-separated fields; any fields past the fifth are
            // ignored.
            if (f.length < 5) continue;
            songs.add(new ItemListTrack(f[0], f[1], f[2], f[3]));
            // The fifth field is in seconds, so "180" becomes 180000 ms; a non-number throws and
            // fails the run.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f[4].trim()) * 1000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2]), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2].replaceAll(" ", "%20")), info);
        }
        // Under Robolectric, startService only records the intent; the next line builds the
        // service from that recorded intent.
        app.startService(new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", Integer.parseInt(args[1])).putExtra("ACTIVITY", args[0]));
        service = Robolectric.buildService(PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Lets the preview opened by "open" bind to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        idle(Duration.ZERO);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.trim().split("\\s+");
            System.out.println("> " + line);
            switch (command[0]) {
                case "play": click(R.id.player_play); break;
                case "pause": click(R.id.player_pause); break;
                case "next": click(R.id.player_next); break;
                case "previous": click(R.id.player_previous); break;
                case "close": click(R.id.player_close); break;
                // Sends the notification's tap intent, then builds and resumes the activity it
                // started.
                case "open":
                    notification().contentIntent.send();
                    preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
                    idle(Duration.ZERO);
                    break;
                case "toggle":
                    // Does nothing before "open", though the state is still printed.
                    if (preview != null) preview.findViewById(R.id.play_pause_button).performClick();
                    idle(Duration.ZERO);
                    break;
                // Needs a whole number of seconds as the second word, or parsing throws.
                case "wait": idle(Duration.ofSeconds(Long.parseLong(command[1]))); break;
                default: System.out.println(HELP);
            }
        }
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    void click(int button) {
        // Inflates the newest notification, so the click hits the buttons as they are at that
        // moment.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        idle(Duration.ZERO);
    }

    /** Lets time pass on the main looper, then prints the state. */
    void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Notification notification = notification();
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + ((TextView) shown.findViewById(R.id.player_song_name)).getText()
                + " | shows " + (shown.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
        System.out.println("track: " + PlayerService.track_url_start + " | " + (PlayerService.mediaPlayer.isPlaying() ? "playing" : "paused")
                + " at " + service.currentPositions() + " of " + service.maxDurations() + " ms");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Advances past every broadcast, including those not listed in SENT.
        for (; printed < sent.size(); printed++) {
            Intent it = sent.get(printed);
            if (SENT.contains(it.getAction())) {
                System.out.println("broadcast: " + it.getAction() + " SELECT=" + it.getIntExtra("SELECT", -1)
                        + " TRACKID=" + it.getStringExtra("TRACKID") + " LYRICS=" + it.getStringExtra("LYRICS"));
            }
        }
        if (preview != null) {
            System.out.println("preview: " + ((TextView) preview.findViewById(R.id.preview_song_name)).getText()
                    + " | " + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText() + " | button "
                    + (shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId() == R.mipmap.pausse ? "pausse" : "playys"));
        }
    }
}
