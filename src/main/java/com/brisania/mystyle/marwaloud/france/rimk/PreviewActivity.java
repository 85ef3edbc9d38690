/*
 * Takes the song name from PlayerService.songArray at the intent's SELECT index, but takes the
 * lyrics from the intent's own LYRICS extra, so the two can come from different sources. Binding
 * starts at the end of onCreate and ends in onDestroy, and the button does nothing until the
 * connection callback has delivered the service.
 */
package com.brisania.mystyle.marwaloud.france.rimk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Screen opened from the player notification: shows the selected song's name and lyrics and
 * plays or pauses it through the bound PlayerService
 */
public class PreviewActivity extends Activity {

    /**
     * Static, so it is shared by every instance and reachable without one; onCreate sets it and
     * onDestroy clears it.
     */
    public static ImageButton playPauseButton; //PlayerService.pauseTrack() swaps its icon
    /**
     * Stays null until onServiceConnected runs, and again after a disconnect.
     */
    PlayerService playerService;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Falls back to 0 when the extra is absent; the index must exist in
        // PlayerService.songArray or get() throws.
        int selected = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_song_name)).setText(PlayerService.songArray.get(selected).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = findViewById(R.id.play_pause_button);
        // Switches to the play icon only when nothing is playing; otherwise the icon from the
        // layout is kept.
        if (PlayerService.mediaPlayer == null || !PlayerService.mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.mipmap.playys);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
