/*
 * Builds display strings: song lengths in m:ss form, a share message with {title}, {artist} and
 * {link} placeholders, and a text for a recognized song.
 */
package com.yahoo.util;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

public class Formater {

  /**
   * length is in seconds and minutes are not capped: 125 gives "2:05" and 3700 gives "61:40".
   */
  public static String formatSongDuration(int length) {
    StringBuilder duration = new StringBuilder(4);
    int min = length / 60;
    duration.append(String.valueOf(min));
    duration.append(":");
    int sec = length % 60;
    if (sec < 10) {
      duration.append("0");
    }
    duration.append(String.valueOf(sec));
    return duration.toString();
  }

  public static String formatShareSong(PostToSocialNetworkRequest.Share song) {
    StringBuilder share = new StringBuilder();
    share
        .append("Listening to {title} by {artist} using Play by Yahoo! on Android");
    // The {link} placeholder is added only when the song has a server id.
    if (song.getServerId() != null) {
      share.append(" {link}");
    }
    return share.toString();
  }

  public static String formatRecognizedSong(PostToSocialNetworkRequest.Share song) {
    StringBuilder share = new StringBuilder();
    share.append(song.getSongName());
    // " by artist" is added only when an artist name is present, while the song name is appended
    // as is.
    if (song.getArtistName() != null) {
      share.append(" by ");
      share.append(song.getArtistName());
    }
    share
        .append(" recognized by @sampleapp  beta:http://link.example/sampleapp");
    return share.toString();
  }
}
