package kz.meltarex.uspevayka.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The video durations shown on the prize's video page: ISO-8601 durations of the YouTube Data
 * API -> [h:]mm:ss.
 */
public class YouTubeContentTest {

    @Test
    public void isoDurationsBecomeClockTimes() {
        assertEquals("1:02:05", YouTubeContent.getDurationFromYoutubeVideo("PT1H2M5S"));
        assertEquals("04:07", YouTubeContent.getDurationFromYoutubeVideo("PT4M7S"));
        // Missing units count as zero
        assertEquals("00:45", YouTubeContent.getDurationFromYoutubeVideo("PT45S"));
        assertEquals("12:00", YouTubeContent.getDurationFromYoutubeVideo("PT12M"));
        assertEquals("2:00:09", YouTubeContent.getDurationFromYoutubeVideo("PT2H9S"));
        // Seconds past a minute are carried over
        assertEquals("01:30", YouTubeContent.getDurationFromYoutubeVideo("PT90S"));
    }
}
