package com.rennonor.djopus.fulloffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's figures from its server's stats page.
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    private TrackMetadata(final int[] values, final String title) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.title = title;
    }

    /**
     * The one instance that stands for no figures; callers compare with it by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Parses a body of "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE", the title possibly holding commas. Any other page gives null.
     */
    static TrackMetadata parse(final String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(values, fields[6].trim());
    }
}
