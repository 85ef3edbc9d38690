/*
 * Plays a list of audio tracks in a background service with one shared static MediaPlayer, and
 * mirrors the current track in a foreground notification that has previous, next, play, pause and
 * close buttons. onStartCommand reads the list, index and origin from the starting intent, shows
 * the notification and starts asynchronous preparation; changeTrack and onCompletion choose
 * another index, rebuild the player the same way and broadcast the chosen index so screens can
 * follow. Notification buttons send broadcasts that playerReceiver, registered in onCreate, turns
 * into pauseTrack or changeTrack calls. State lives in public static fields, so songArray and
 * currentSelected must be filled by onStartCommand before the other methods read them.
 */
package com.brisania.mystyle.marwaloud.france.rimk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

/**
 * A Service that use MediaPlayer object for to play mp3 audio
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Address handed to setDataSource; spaces become %20 unless currentActivity is "offline",
     * where the path is used as stored.
     */
    public static String track_url_start; //URL of mp3
    /**
     * Replaced by a fresh instance on every track change and set to null after release, so holders
     * of an old reference can end up with a released player.
     */
    public static MediaPlayer mediaPlayer = null;//object media player
    /**
     * Index into songArray; next and previous wrap around, so with 5 songs next from 4 gives 0 and
     * previous from 0 gives 4.
     */
    public static int currentSelected;//current song position
    public static String trackID;//track ID of song playing
    /**
     * Replaced wholesale by the list in the starting intent; every index lookup assumes the list
     * is not empty.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();//array songs list
    /**
     * Origin tag from the starting intent; "main" makes changeTrack and onCompletion pick a random
     * track and "offline" skips the space encoding.
     */
    public static String currentActivity;//Activity of origin
    /**
     * Milliseconds, set inside each prepared listener, so it keeps the previous track's value
     * until the new track is prepared.
     */
    public static int duration = 0; //duration from current song
    public static final String INTENT_BASE_NAME = "com.brisania.mystyle.marwaloud.france.rimk.PlayerService";

    /**
     * Broadcast sent by onStartCommand with the starting index under "SELECT".
     */
    public static final  String ACTION_PLAY_START = "PLAY_START";

    /**
     * Broadcast sent by changeTrack with "SELECT", "TRACKID" and "LYRICS" of the track actually
     * chosen.
     */
    public static final  String ACTION_PLAY_CHANGE = "PLAY_CHANGE";

    /**
     * Broadcast sent by onCompletion with "SELECT" and "TRACKID" of the next track.
     */
    public static final String ACTION_PLAY_COMPLETED = "com.brisania.mystyle.marwaloud.france.rimk.PlayerService.ACTION_PLAY_COMPLETED";

    /**
     * Action strings for the notification buttons; setListeners binds each one to a button and
     * onCreate adds all five to the receiver's filter.
     */
    public final static String NOTIFY_PREVIOUS = INTENT_BASE_NAME+"musicplayer.previous";
    public  final static String NOTIFY_NEXT =  INTENT_BASE_NAME+"musicplayer.next";
    public  final static String NOTIFY_CLOSE =  INTENT_BASE_NAME+"musicplayer.close";
    public  final static String NOTIFY_PAUSE = INTENT_BASE_NAME+"musicplayer.pause";
    public  final static String NOTIFY_PLAY = INTENT_BASE_NAME+"musicplayer.play";
    /**
     * Rebuilt on every noti call, so button bindings must be attached again each time.
     */
    RemoteViews contentView;
    /**
     * Null until noti first runs; the receiver branches dereference it, so they depend on a
     * notification already having been built.
     */
    NotificationCompat.Builder notificationBuilder;
     final IBinder mBinder = new PlayerBinder();

     /**
      * BroadcastReceiver for PlayerService actions
      * call action when the user clicks on the notification buttons
      **/
     public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
          // Each branch edits the current notification views and reposts them under id 5 through
          // startForeground, which replaces the shown notification instead of adding a second one.
          @Override
          public void onReceive(Context context, Intent intent) {
               // Play and pause both call pauseTrack, which toggles by the player's real state;
               // the branches differ only in which button they reveal.
               if (intent.getAction().equals(NOTIFY_PLAY)) {
                    // Swaps the buttons so pause is offered while playing.
                    notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                    notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                    pauseTrack();
                    notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                    startForeground(5,notificationBuilder.build());


               } else if (intent.getAction()
                    .equals(NOTIFY_PAUSE)) {
                    // Swaps the buttons so play is offered while paused.
                    notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                    notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                    pauseTrack();
                    notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());

                    startForeground(5,notificationBuilder.build());

               } else if (intent.getAction()
                       .equals(NOTIFY_NEXT)) {

                    // After the last track, next goes back to index 0.
                    if (currentSelected == songArray.size() - 1) currentSelected = 0;
                    else currentSelected++;

                    // changeTrack may replace the index with a random one in "main" and rebuilds
                    // the notification itself, so the title set below lands on that new builder
                    // and reads the final currentSelected.
                    changeTrack(currentSelected);
                    notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                    startForeground(5,notificationBuilder.build());


               } else if (intent.getAction()
                       .equals(NOTIFY_CLOSE)) {
                   // Ends the whole app process, not just this service.
                   System.exit(0);


               } else if (intent.getAction()
                       .equals(NOTIFY_PREVIOUS)) {

                    // Before the first track, previous jumps to the last index.
                    if (currentSelected == 0) currentSelected = songArray.size() - 1;
                    else currentSelected--;
                    changeTrack(currentSelected);
                    notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                    startForeground(5,notificationBuilder.build());
               }
          }
     };

     /**
      * Starts the shared player once it is prepared
      **/
     @Override
     public void onPrepared(MediaPlayer mp) {
          mediaPlayer.start();
          if (mp == mediaPlayer) {
               mediaPlayer.start();
          }
     }

     /**
      * Function for retrieving the player parameters from the starting intent
      * Start playback of the new song
      **/
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {

          // Precondition: the intent carries a serializable list under "SONGS"; "SELECTED"
          // defaults to 0 and must be a valid index into that list.
          songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
          currentSelected = intent.getIntExtra("SELECTED",0);
          currentActivity = intent.getStringExtra("ACTIVITY");
          // Drops any earlier foreground notification before noti posts the one for the new track.
          stopForeground(true);

          // A stored URL with "my song.mp3" becomes "my%20song.mp3"; for "offline" the next lines
          // overwrite it with the raw path.
          track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ","%20");
          if(currentActivity.equals("offline")) {
               track_url_start = songArray.get(currentSelected).getTrackUrl();
          }

          Intent it = new Intent();
          it.setAction(ACTION_PLAY_START);
          it.putExtra("SELECT", currentSelected);
          // The start broadcast goes out before the player exists, so receivers learn the index
          // before playback begins.
          sendBroadcast(it);
          // Builds notificationBuilder here, which the receiver branches rely on.
          noti(songArray,currentSelected);
          // Stops and frees any earlier player so only one stream plays at a time.
          release();
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setOnCompletionListener(this);


          // A newly created player is not playing, so this block always runs here.
          if (!mediaPlayer.isPlaying()) {

               try {
                    // If setting the source or starting preparation throws, the exception is
                    // caught and the new player stays unprepared, so nothing plays.
                    mediaPlayer.setDataSource(track_url_start);
                    // prepareAsync returns at once and the prepared callback arrives later on the
                    // service's looper, so setting the listener on the next line still catches it.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                         @Override
                         public void onPrepared(MediaPlayer mediaPlayer) {
                              mediaPlayer.start();
                              // Duration is only known after preparation, which is why it is
                              // stored here.
                              duration = mediaPlayer.getDuration();

                         }
                    });
               }
               catch (Exception ex) {
               }
          }
          // The system will not recreate the service after killing it, so onStartCommand never
          // runs with a null intent.
          return START_NOT_STICKY;
     }

     /**
      * Function for pause song and start song and for change the custom drawable pressed
      *
      **/
     public void pauseTrack() {
          // Toggles playback through mPausePlay, passing the current position so resuming
          // continues where it paused; true means playback started, so the pause icon is shown
          // while playing and the play icon while paused.
          if(mediaPlayer != null) {
               Drawable playPauseIcon;

               if (mPausePlay(currentPositions())) {
                    Resources res = getResources();
                    // The theme-taking getDrawable overload exists only from Lollipop, so older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         playPauseIcon = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                    } else {
                         playPauseIcon = res.getDrawable(R.mipmap.pausse);
                    }

                    // Static button on the preview screen; it is only updated when that screen has
                    // set it.
                    if (PreviewActivity.playPauseButton != null) {
                         PreviewActivity.playPauseButton.setImageDrawable(playPauseIcon);
                    }


               }
               else {
                    Resources res = getResources();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         playPauseIcon = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                    } else {
                         playPauseIcon = res.getDrawable(R.mipmap.playys);
                    }
                    if (PreviewActivity.playPauseButton != null) {
                         PreviewActivity.playPauseButton.setImageDrawable(playPauseIcon);
                    }
               }
          }
     }

     /**
      * Function for change song playing and for change position current list item to it
      *
      **/
     public void changeTrack(int position) {

          // The position is used as given; callers wrap it into range first.
          currentSelected = position;
          // In "main" the requested position is replaced by a random index in [0, size). The
          // broadcast below sends the index actually played, with its "TRACKID" and "LYRICS".
          if(currentActivity.equals("main")) {
               // Random index in [0, size), which can repeat the track that was just playing.
               Random r = new Random();
               int i1 = r.nextInt(songArray.size());
               currentSelected = i1;
          }

          // Same rule as onStartCommand: raw path for "offline", spaces encoded otherwise.
          if(currentActivity.equals("offline")) {
               track_url_start = songArray.get(currentSelected).getTrackUrl();
          }
          else {
               track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
          }

          Intent it = new Intent();
          it.setAction(ACTION_PLAY_CHANGE);
          it.putExtra("SELECT", currentSelected);
          it.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
          it.putExtra("LYRICS",songArray.get(currentSelected).getTrackLyrics());

          sendBroadcast(it);

          // The old player is stopped and freed before the new one is built so two tracks never
          // overlap.
          if (mediaPlayer != null) {
               mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
          }

          mediaPlayer = new MediaPlayer();
          mediaPlayer.setOnCompletionListener(this);
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

          if (!mediaPlayer.isPlaying()) {

               try {
                    mediaPlayer.setDataSource(track_url_start);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                         @Override
                         public void onPrepared(MediaPlayer mediaPlayer) {
                              mediaPlayer.start();
                              duration = mediaPlayer.getDuration();

                         }
                    });
               }
               catch (Exception ex) {
               }
          }
          // Rebuilds the notification only once one exists; noti also reposts it in the
          // foreground.
          if (notificationBuilder != null) {
               noti(songArray,currentSelected);
          }
     }

     /**
      * Function play and pause from mediaplayer instance
      *
      **/
     public boolean mPausePlay(int position) {
          // Returns true when this call started playback and false when it paused; resuming seeks
          // first, so a pause at 42000 ms resumes at 42000 ms.
          boolean returnBool;
          if (mediaPlayer.isPlaying()) {
               mediaPlayer.pause();
               returnBool = false;
          }
          else  {
               mediaPlayer.seekTo(position);
               mediaPlayer.start();
               returnBool = true;
          }


          return returnBool;
     }

     /**
      * Function seek to the given position and resume playing
      *
      **/
     public void seekPosition(int position) {
          // Position is in milliseconds; playback resumes even if the player was paused.
          mediaPlayer.seekTo(position);
          mediaPlayer.start();
     }
     /**
      * Function give current playing track duration
      *
      **/
     public int maxDurations() {
          // Stays 0 until the first track has been prepared.
          return duration;
     }

     /**
      * Function give current playing track position when is playing
      *
      **/
     public int currentPositions() {
          // Reads from the shared player, so a live mediaPlayer must exist when this is called.
          return mediaPlayer.getCurrentPosition();
     }
     /**
      * Function for Binding PlayerService to connected process
      *
      **/
     @Nullable
     @Override
     public IBinder onBind(Intent intent) {
          // The same binder is returned to every client, which gets the service through
          // getService.
          return mBinder;
     }
     /**
      * Function called when the current song has finished playing
      *
      **/
     @Override
     public void onCompletion(MediaPlayer completedPlayer) {
          // Advances with wrap-around: with 3 songs, index 2 goes to 0.
          if(currentSelected == songArray.size()-1) currentSelected = 0;
          else currentSelected++;

          // In "main" the sequential step above is discarded in favour of a random index.
          if(currentActivity.equals("main")) {
               Random r = new Random();
               int i1 = r.nextInt(songArray.size());
               currentSelected = i1;
          }

          if(currentActivity.equals("offline")) {
               track_url_start = songArray.get(currentSelected).getTrackUrl();
          }
          else {
               track_url_start = (songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20"));
          }

          Intent intent = new Intent();
          intent.setAction(ACTION_PLAY_COMPLETED);
          // "SELECT" is the index actually being played, including after a random pick.
          intent.putExtra("SELECT", currentSelected);
          intent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
          sendBroadcast(intent);
          // Unlike changeTrack, the notification is rebuilt here without checking for an existing
          // builder.
          noti(songArray,currentSelected);

          // The finished player is stopped and freed before its replacement is created.
          if (mediaPlayer != null) {
               mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;

          }

          mediaPlayer = new MediaPlayer();
          mediaPlayer.setOnCompletionListener(this);
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

          if (!mediaPlayer.isPlaying()) {

               try {
                    mediaPlayer.setDataSource(track_url_start);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                         @Override
                         public void onPrepared(MediaPlayer mediaPlayer) {
                              mediaPlayer.start();
                              duration = mediaPlayer.getDuration();

                         }
                    });
               }
               catch (Exception ex) {
               }
          }
     }
     /**
      * Function for release Medialayer from memory
      *
      **/
     private void release() {
          // Stops only a playing player, then frees it and clears the shared field so later checks
          // see null.
          if (mediaPlayer != null) {
               if (mediaPlayer.isPlaying()) mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
          }
     }

     /**
      * Function for releasing the player and the receiver when the service ends
      *
      **/
     @Override
     public void onDestroy() {
          // Frees the shared player so playback ends with the service.
          if (mediaPlayer != null) {
               mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
          }

          // Matches the registration done in onCreate.
          if (playerReceiver != null) unregisterReceiver(playerReceiver);
          super.onDestroy();
     }

     /**
      * Runs once per service instance, before the first onStartCommand.
      */
     @Override
     public void onCreate() {
          super.onCreate();
          IntentFilter filter = new IntentFilter();
          filter.addAction(NOTIFY_CLOSE);
          filter.addAction(NOTIFY_NEXT);
          filter.addAction(NOTIFY_PAUSE);
          filter.addAction(NOTIFY_PLAY);
          filter.addAction(NOTIFY_PREVIOUS);
          // The notification-button receiver is registered once, when the service is created.
          registerReceiver(playerReceiver, filter);
     }
     /**
      * Lets clients bound in the same process call this service's methods directly.
      */
     public class PlayerBinder extends Binder
     {
          PlayerService getService()
          {
               return PlayerService.this;
          }
     }
     /**
      * Function for creating notification and format it
      *
      **/
     public void noti(ArrayList<ItemListTrack> searchArray,int position) {

          // Tapping the notification opens PreviewActivity with the index, lyrics and a "NOTI"
          // marker.
          Intent it = new Intent(this, PreviewActivity.class);
          it.putExtra("SELECT", position);
          it.putExtra("LYRICS",searchArray.get(position).getTrackLyrics());
          it.putExtra("NOTI","notification");

          // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification refresh the extras
          // of the same pending intent instead of creating another.
          PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

          // A fresh RemoteViews has no click bindings, so setListeners must run on it before
          // posting.
          contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
          notificationBuilder =  new NotificationCompat.Builder(this)
                  .setContentTitle(getText(R.string.app_name))
                  .setContentText(searchArray.get(position).getTrackName())
                  .setSmallIcon(R.mipmap.ic_launcher)
                  .setContentIntent(pi)
                  .setCustomContentView(contentView);
          notificationBuilder.getContentView().setTextViewText(R.id.player_song_name,searchArray.get(position).getTrackName());
          setListeners(contentView);
          // Id 5 is the same id the receiver reposts under, keeping a single player notification.
          startForeground(5, notificationBuilder.build());
     }
     /**
      * Function for set buttons actions within notification
      *
      **/
     public void setListeners(RemoteViews view) {
          // All five buttons use request code 0, but their actions differ, so each PendingIntent
          // stays distinct.
          try {
               //sending the button which are clicked to broadcast receiver
               //Playing Previous Song
               Intent player_previous = new Intent(NOTIFY_PREVIOUS);
               PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, player_previous, PendingIntent.FLAG_UPDATE_CURRENT);
               view.setOnClickPendingIntent(R.id.player_previous, pPrevious);
               // Closing the player
               Intent player_close = new Intent(NOTIFY_CLOSE);
               PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, player_close, PendingIntent.FLAG_UPDATE_CURRENT);
               view.setOnClickPendingIntent(R.id.player_close, pClose);
               //Playing or Pause Song
               Intent player_pause = new Intent(NOTIFY_PAUSE);
               PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, player_pause, PendingIntent.FLAG_UPDATE_CURRENT);
               view.setOnClickPendingIntent(R.id.player_pause, pPause);
               //Playing Next Song
               Intent player_next = new Intent(NOTIFY_NEXT);
               PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, player_next, PendingIntent.FLAG_UPDATE_CURRENT);
               view.setOnClickPendingIntent(R.id.player_next, pNext);
               // Resuming current song
               Intent player_play = new Intent(NOTIFY_PLAY);
               PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, player_play, PendingIntent.FLAG_UPDATE_CURRENT);
               view.setOnClickPendingIntent(R.id.player_play, pPlay);


          } catch (Exception e) {
               // A failure while binding buttons is only logged; the notification is still posted
               // by noti.
               e.printStackTrace();
          }
     }
     }
