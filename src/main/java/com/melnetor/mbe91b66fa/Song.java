/*
 * Holds one track for the history list; the constructor takes time last, after both image URLs.
 */
package com.melnetor.mbe91b66fa;

public class Song {
    String title, artist, time, imageUrl, bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
