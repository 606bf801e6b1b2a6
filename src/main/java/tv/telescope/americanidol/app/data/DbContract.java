/*
 * Builds the provider's content URIs from one authority. Each nested class holds a table's
 * CONTENT_URI, made by appending the table name as a path segment to BASE_CONTENT_URI, plus
 * helpers that append an id or read a segment back. The table names match DatabaseHelper's. The
 * readers take segments by position and never check the table segment.
 */
package tv.telescope.americanidol.app.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Content URIs of DbProvider and the helpers that read their segments.
 */
public final class DbContract {
    public static final String AUTHORITY = "com.abcdigital.abc.americanidol.provider";
    /**
     * Has no path, and every CONTENT_URI below adds exactly one segment to it.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private DbContract() {
    }

    public static final class JudgeUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("judge").build();

        /**
         * judge/42 gives "42".
         */
        public static String getJudgeIdFromUri(final Uri uri) {
            // On CONTENT_URI itself this returns judge rather than an id, and on a URI with no
            // path it returns null.
            return uri.getLastPathSegment();
        }
    }

    public static final class ContestantUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("contestant").build();

        /**
         * Reads the last segment the same way as getJudgeIdFromUri, so contestant/42 gives 42.
         */
        public static String getContestantIdFromUri(final Uri uri) {
            return uri.getLastPathSegment();
        }
    }

    public static final class PlaylistUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("playlist").build();

        /**
         * buildUri(5) appends 5 so the URI ends in playlist/5, and the other buildUri methods do
         * the same for their own tables.
         */
        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class PlaylistHomeUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("playlist_home").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class VideoUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("video").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class VideoHomeUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("video_home").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * video_home/playlist_home/7 gives "7".
         */
        public static String getFeedIdFromUri(final Uri uri) {
            // Only the last segment is read, so video_home/7 also gives 7.
            return uri.getLastPathSegment();
        }
    }

    public static final class VideoFeedUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("video_feed").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class FeedUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("feed").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * feed/&lt;section&gt;/&lt;type&gt; gives section.
         */
        public static String getSectionFromUri(final Uri uri) {
            // Segment 0 is feed, so feed/home/video gives home, while CONTENT_URI alone throws
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }

        /**
         * feed/&lt;section&gt;/&lt;type&gt; gives type.
         */
        public static String getTypeFromUri(final Uri uri) {
            // Needs three segments. For a URI from buildUri, feed/<id>, this throws while
            // getSectionFromUri returns the id.
            return uri.getPathSegments().get(2);
        }
    }

    public static final class ForceUpdateUri {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("force_update").build();

        public static Uri buildUri(final long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
