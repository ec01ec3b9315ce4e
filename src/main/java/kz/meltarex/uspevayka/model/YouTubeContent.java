/*
 * Keeps the app-wide lists of YouTube videos and playlists in public static fields. Callers fill
 * them with the add methods and empty them with the clear methods, so every reader of VIDEO_ITEMS
 * or PLAYLIST_ITEMS sees the same contents until a clear. It also turns a YouTube duration string
 * into a clock-style label, and defines the two plain holder types kept in the lists, whose
 * toString returns the title.
 */
package kz.meltarex.uspevayka.model;

import java.util.ArrayList;
import java.util.List;

public class YouTubeContent {

    public static List<YouTubeVideo> VIDEO_ITEMS = new ArrayList<>();
    public static List<YouTubePlaylist> PLAYLIST_ITEMS = new ArrayList<>();

    public static void addPlaylist(YouTubePlaylist item) {
        PLAYLIST_ITEMS.add(item);
    }

    public static void addVideo(YouTubeVideo item) {
        VIDEO_ITEMS.add(item);
    }

    public static void clearPlaylists() {
        PLAYLIST_ITEMS.clear();
    }

    public static void clearVideos() {
        VIDEO_ITEMS.clear();
    }

    /**
     * Drops the first two characters, then reads hours, minutes and seconds in that order, each as
     * the integer just before its marker letter. The order matters because the value is everything
     * left of the marker: searching M first in "1H2M" would try to parse "1H2". Example:
     * "PT1H2M3S" gives 3723 seconds and "1:02:03"; "PT45S" gives "00:45". Hours appear only when
     * nonzero, while minutes are always padded to two digits.
     */
    public static String getDurationFromYoutubeVideo(String youtubeDurationFormat) {
        String time = youtubeDurationFormat.substring(2);
        long secondsDuration = 0;
        Object[][] indexes = new Object[][]{{"H", 3600}, {"M", 60}, {"S", 1}};
        for (Object[] currentIndex : indexes) {
            int index = time.indexOf((String) currentIndex[0]);
            if (index != -1) {
                String value = time.substring(0, index);
                secondsDuration += (int) currentIndex[1] * Integer.parseInt(value);
                // Cuts off the number and its marker letter so the next unit's value starts at
                // index 0.
                time = time.substring(value.length() + 1);
            }
        }

        long hours = secondsDuration / 3600;
        long minutes = (secondsDuration - hours * 3600) / 60;
        long seconds = secondsDuration - hours * 3600 - minutes * 60;

        return (hours != 0 ? hours + ":" : "") + (minutes < 10 ? "0" : "") + minutes +
                ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    public static class YouTubeVideo {

        public String id;
        public String title;
        public String previewUrl;
        public String duration;

        public YouTubeVideo(String id, String title, String previewUrl, String duration) {
            this.id = id;
            this.title = title;
            this.previewUrl = previewUrl;
            this.duration = duration;
        }

        /**
         * Leaves title, previewUrl and duration null, so toString returns null for such a video.
         */
        public YouTubeVideo(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class YouTubePlaylist {
        public String id;
        public String title;
        public String previewUrl;

        public YouTubePlaylist(String id, String title, String previewUrl) {
            this.id = id;
            this.title = title;
            this.previewUrl = previewUrl;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
