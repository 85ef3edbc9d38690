/*
 * Robolectric tests that drive PlayerService in three ways: start intents carrying SONGS, SELECTED
 * and ACTIVITY extras, clicks on the inflated notification layout, and calls from a bound
 * PreviewActivity. They check the ACTION_PLAY_* broadcasts, the data source and state of the
 * shadowed MediaPlayer, the notification text and tap intent, and the preview's views. Playback
 * time moves only when the paused main looper is idled, so each action is followed by pass().
 */
package com.brisania.mystyle.marwaloud.france.rimk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance for each test, so every test starts from a, b, c;
     * startingAgainReplacesWhatPlays reassigns it so that assertChangedTo checks against the new
     * list.
     */
    ArrayList<ItemListTrack> songs = songs("a", "b", "c");
    ServiceController<PlayerService> controller;
    PlayerService service;

    static ArrayList<ItemListTrack> songs(String... ids) {
        ArrayList<ItemListTrack> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new ItemListTrack(id, "Song " + id, "http://music.test/" + id + " song.mp3", "Lyrics " + id));
        }
        return list;
    }

    static int length(ItemListTrack song) {
        // Gives every id its own length from its first char code: 'a' is 97, giving 197000 ms, and
        // 'c' gives 199000 ms.
        return 100_000 + 1_000 * song.getTrackId().charAt(0);
    }

    static Intent startIntent(String activity, int selected, ArrayList<ItemListTrack> list) {
        for (ItemListTrack song : list) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length(song), 0);
            // Each length is registered under both URL forms, so the shadow player knows the track
            // whichever form the service passes to it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getTrackUrl()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getTrackUrl().replace(" ", "%20")), info);
        }
        return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", list).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    void start(String activity, int selected) {
        // Creates the service and delivers one start command with flags 0 and startId 1.
        controller = Robolectric.buildService(PlayerService.class, startIntent(activity, selected, songs)).create().startCommand(0, 1);
        service = controller.get();
        // A zero duration runs the tasks already posted to the main looper without moving the
        // clock.
        pass(Duration.ZERO);
    }

    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    View notificationView() {
        // Inflates the latest foreground notification's RemoteViews into a real view, so its texts
        // can be read and its buttons clicked.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    void click(int button) {
        // The pass afterwards lets the service handle what the click sent before the test goes on.
        notificationView().findViewById(button).performClick();
        pass(Duration.ZERO);
    }

    List<Intent> broadcasts(String action) {
        // Covers every broadcast since the test began, in the order they were sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    static void assertPlaying(String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    void assertShows(int shown, int hidden) {
        View view = notificationView();
        assertEquals(View.VISIBLE, view.findViewById(shown).getVisibility());
        assertEquals(View.GONE, view.findViewById(hidden).getVisibility());
    }

    /** The last PLAY_CHANGE names the track at index, which plays, shows in the notification and opens on its tap. */
    void assertChangedTo(int index) {
        List<Intent> changes = broadcasts(PlayerService.ACTION_PLAY_CHANGE);
        Intent change = changes.get(changes.size() - 1);
        ItemListTrack song = songs.get(index);
        assertEquals(index, change.getIntExtra("SELECT", -1));
        assertEquals(song.getTrackId(), change.getStringExtra("TRACKID"));
        assertEquals(song.getTrackLyrics(), change.getStringExtra("LYRICS"));
        assertEquals(song.getTrackName(), ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString());
        // Outside offline mode the service plays the %20-encoded URL.
        assertPlaying(song.getTrackUrl().replace(" ", "%20"));
        // The notification's tap intent must carry the same index and lyrics as the broadcast.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(index, tap.getIntExtra("SELECT", -1));
        assertEquals(song.getTrackLyrics(), tap.getStringExtra("LYRICS"));
    }

    PreviewActivity openPreview() throws Exception {
        // Makes the preview's bindService call connect to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        notification().contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so onCreate binds right
        // away.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        pass(Duration.ZERO);
        return activity;
    }

    static int icon() {
        // Reports the resource id that the button's current drawable was loaded from.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysTheSelectedTrackWithSpacesEncoded() {
        start("list", 1);

        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_START).get(0).getIntExtra("SELECT", -1));
        assertEquals("Song b", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song b", ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString());
        assertPlaying("http://music.test/b%20song.mp3");
        // The player reports the length registered for "b": 100000 + 1000 × 98 = 198000 ms.
        assertEquals(length(songs.get(1)), service.maxDurations());
    }

    @Test
    public void offlineKeepsTheRawPath() {
        start("offline", 2);

        // The offline activity plays the URL with its raw space.
        assertPlaying("http://music.test/c song.mp3");
    }

    @Test
    public void tappingTheNotificationOpensThePreviewWhoseButtonPauses() throws Exception {
        start("list", 2);

        PreviewActivity activity = openPreview();
        assertEquals("Song c", ((TextView) activity.findViewById(R.id.preview_song_name)).getText().toString());
        assertEquals("Lyrics c", ((TextView) activity.findViewById(R.id.preview_lyrics)).getText().toString());
        // The click reaches pauseTrack() on the service bound in openPreview.
        activity.findViewById(R.id.play_pause_button).performClick();

        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, icon());
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() throws Exception {
        start("list", 1);
        openPreview();
        // Five seconds of playback, so the paused position must be at least 5000 ms.
        pass(Duration.ofSeconds(5));

        click(R.id.player_pause);
        int paused = service.currentPositions();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertShows(R.id.player_play, R.id.player_pause);
        assertEquals(R.mipmap.playys, icon());

        // The three seconds that pass while paused must leave the position unchanged.
        pass(Duration.ofSeconds(3));
        click(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertShows(R.id.player_pause, R.id.player_play);
        assertEquals(R.mipmap.pausse, icon());
        assertTrue(paused >= 5_000);
        assertEquals(paused, service.currentPositions());
    }

    @Test
    public void nextAndPreviousWrapAround() {
        start("list", 2);

        // From the last index 2, next wraps to 0, and previous then wraps back from 0 to 2.
        click(R.id.player_next);
        assertChangedTo(0);
        click(R.id.player_previous);
        assertChangedTo(2);
    }

    @Test
    public void mainBroadcastsTheRandomTrackItPlays() {
        // In "main" mode the next index is random, so the loop checks only that each broadcast
        // index agrees with what plays and what the notification shows.
        start("main", 0);

        for (int i = 0; i < 10; i++) {
            click(R.id.player_next);
            List<Intent> changes = broadcasts(PlayerService.ACTION_PLAY_CHANGE);
            assertChangedTo(changes.get(changes.size() - 1).getIntExtra("SELECT", -1));
        }
    }

    @Test
    public void aTrackThatEndsPlaysTheNextWithWrap() throws Exception {
        start("list", 2);

        // Idling for exactly "c"'s length of 199000 ms ends the track, and index 0 follows, so the
        // completion broadcast already names the new track.
        pass(Duration.ofMillis(length(songs.get(2))));

        Intent completed = broadcasts(PlayerService.ACTION_PLAY_COMPLETED).get(0);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("a", completed.getStringExtra("TRACKID"));
        assertPlaying("http://music.test/a%20song.mp3");
        assertEquals("Song a", ((TextView) openPreview().findViewById(R.id.preview_song_name)).getText().toString());
    }

    @Test
    public void startingAgainReplacesWhatPlays() {
        start("list", 0);
        MediaPlayer first = PlayerService.mediaPlayer;

        songs = songs("x", "y", "z");
        // Same service instance, with a second start command whose startId is 2 and which carries
        // a new list.
        controller.withIntent(startIntent("list", 0, songs)).startCommand(0, 2);
        pass(Duration.ZERO);
        // END state shows that the first player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("http://music.test/x%20song.mp3");

        click(R.id.player_next);
        // The restart sends no PLAY_CHANGE, so the only one comes from the click, and it must name
        // "y" from the new list.
        assertEquals(1, broadcasts(PlayerService.ACTION_PLAY_CHANGE).size());
        assertChangedTo(1);
    }

    @Test
    public void aBoundClientSeeksAndResumes() throws Exception {
        start("list", 1);
        PlayerService client = openPreview().playerService;

        // Calls go straight to the service object the preview bound to.
        client.mPausePlay(0);
        client.seekPosition(30_000);
        pass(Duration.ZERO);

        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // 30000 ms lies inside "b"'s 198000 ms, so the seek is kept as it is.
        assertEquals(30_000, client.currentPositions());
        assertEquals(length(songs.get(1)), client.maxDurations());
    }

    @Test
    public void destroyReleasesThePlayerAndTheButtons() {
        start("list", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        View view = notificationView();

        controller.destroy();
        // The view was inflated before destroy; its next button must then send no PLAY_CHANGE.
        view.findViewById(R.id.player_next).performClick();
        pass(Duration.ZERO);

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(broadcasts(PlayerService.ACTION_PLAY_CHANGE).isEmpty());
    }
}
