package com.brisania.mystyle.marwaloud.france.rimk;

import java.io.Serializable;

/**
 * One song of the list that PlayerService plays
 */
public class ItemListTrack implements Serializable {

    /**
     * Serializable so an ArrayList of these can travel as the "SONGS" intent extra; every field
     * added here must be serializable too.
     */
    private final String trackId;
    private final String trackName;
    private final String trackUrl; //URL of mp3, or a file path when offline
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
