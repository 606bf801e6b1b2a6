/*
 * Exercises the content provider through a ContentResolver with plain URIs under its authority,
 * covering how each path maps to reads, writes and MIME types. The helpers build URIs from BASE,
 * turn alternating name and value arguments into ContentValues, and read one column from every row
 * a query returns. The tests cover lookup by id, duplicate rows in bulkInsert, joined and ordered
 * video listings, filtering by feed, and the counts from delete and update. They also cover
 * reading row one of force_update, getType for each path, and the UnsupportedOperationException
 * expected for unknown paths and unsupported operations.
 */
package tv.telescope.americanidol.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {
  /**
   * Every test URI is built on this authority, and typesOfEachUri expects the same authority
   * inside each MIME type.
   */
  private static final String BASE = "content://com.abcdigital.abc.americanidol.provider/";

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  private static Uri uri(final String path) {
    return Uri.parse(BASE + path);
  }

  /**
   * Arguments alternate name and value, and each value is stored as a string through
   * String.valueOf, so 42 goes in as "42" and a null value as "null". An odd count throws
   * ArrayIndexOutOfBoundsException on the last name.
   */
  private static ContentValues values(final Object... pairs) {
    final ContentValues values = new ContentValues();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    }
    return values;
  }

  private List<String> column(final Uri uri, final String column) {
    final List<String> result = new ArrayList<>();
    // A null projection, selection and sort ask for every column in the provider's default order,
    // and try-with-resources closes the cursor.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        // getString gives null for a NULL column, which is how an empty playlist appears as null
        // in a list of video names.
        result.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
      }
    }
    return result;
  }

  @Test
  public void judgesAndContestantsAreStoredAndReadById() {
    // bulkInsert returns the number of rows stored: 2 judges here, then 1 contestant.
    assertEquals(2, resolver.bulkInsert(uri("judge"), new ContentValues[] {
        values("judge_id", 42, "name", "Ann"), values("judge_id", 43, "name", "Bob")}));
    assertEquals(1, resolver.bulkInsert(uri("contestant"), new ContentValues[] {
        values("contestant_id", 7, "name", "Cy")}));

    assertEquals(List.of("Ann", "Bob"), column(uri("judge"), "name"));
    // judge/43 selects by judge_id rather than by row order; contestant/8 matches nothing and
    // gives an empty list, not an error.
    assertEquals(List.of("Bob"), column(uri("judge/43"), "name"));
    assertEquals(List.of("Cy"), column(uri("contestant/7"), "name"));
    assertEquals(List.of(), column(uri("contestant/8"), "name"));
  }

  @Test
  public void bulkInsertCountsOnlyTheRowsThatWentIn() {
    // Both rows carry judge_id 1. The second doesn't go in and isn't counted, and the stored name
    // stays Ann, so the duplicate is dropped rather than replacing the first row.
    assertEquals(1, resolver.bulkInsert(uri("judge"), new ContentValues[] {
        values("judge_id", 1, "name", "Ann"), values("judge_id", 1, "name", "Ann again")}));
    assertEquals(List.of("Ann"), column(uri("judge"), "name"));
  }

  @Test
  public void videosComeInPlaylistOrderThenVideoOrder() {
    // insert returns the URI built from the new row's id: the first playlist in an empty table
    // gets row id 1, although its position is 2.
    assertEquals(DbContract.PlaylistUri.buildUri(1),
        resolver.insert(uri("playlist"), values("playlist_id", "p2", "name", "Second", "position", 2)));
    resolver.insert(uri("playlist"), values("playlist_id", "p1", "name", "First", "position", 1));
    resolver.insert(uri("playlist"), values("playlist_id", "p3", "name", "Empty", "position", 3));
    resolver.bulkInsert(uri("video"), new ContentValues[] {
        values("playlist_fk", "p2", "name", "c", "position", 1),
        values("playlist_fk", "p1", "name", "b", "position", 2),
        values("playlist_fk", "p1", "name", "a", "position", 1)});

    // Rows are ordered by playlist position, then video position: p1 (position 1) gives a then b,
    // and p2 gives c. p3 has no videos but still appears once with null video columns, so
    // playlists without videos are kept.
    assertEquals(List.of("First", "First", "Second", "Empty"), column(uri("video/playlist"), "playlist_name"));
    assertEquals(java.util.Arrays.asList("a", "b", "c", null), column(uri("video/playlist"), "name"));
  }

  @Test
  public void homeVideosAreFilteredByFeed() {
    resolver.bulkInsert(uri("playlist_home"), new ContentValues[] {
        values("playlist_id", "h1", "feed_id", "f1", "name", "Home 1", "position", 1),
        values("playlist_id", "h2", "feed_id", "f2", "name", "Home 2", "position", 2)});
    resolver.insert(uri("video_home"), values("playlist_fk", "h1", "name", "one", "position", 1));
    resolver.insert(uri("video_home"), values("playlist_fk", "h2", "name", "two", "position", 1));
    // The orphan's playlist_fk matches no home playlist, so it appears in neither listing.
    resolver.insert(uri("video_home"), values("playlist_fk", "none", "name", "orphan", "position", 1));

    assertEquals(List.of("one", "two"), column(uri("video_home/playlist_home"), "name"));
    // The last segment filters by the playlist's feed_id: f2 leaves only video two.
    assertEquals(List.of("two"), column(uri("video_home/playlist_home/f2"), "name"));
  }

  @Test
  public void deletingAFeedSectionAndTypeRemovesJustThoseRows() {
    resolver.bulkInsert(uri("feed"), new ContentValues[] {
        values("section", "home", "type", "video", "name", "a", "position", 2),
        values("section", "home", "type", "photo", "name", "b", "position", 1),
        values("section", "news", "type", "video", "name", "c", "position", 3)});

    // feed/home/video removes rows with section home and type video, which is only a. Row b is
    // home but photo, and c is video but in news. The repeated delete finds nothing and returns 0.
    assertEquals(1, resolver.delete(uri("feed/home/video"), null, null));
    assertEquals(List.of("b", "c"), column(uri("feed"), "name"));
    assertEquals(0, resolver.delete(uri("feed/home/video"), null, null));
  }

  @Test
  public void updateCountsChangedRows() {
    resolver.bulkInsert(uri("video_feed"), new ContentValues[] {
        values("feed_id", "f", "name", "a", "position", 1), values("feed_id", "f", "name", "b", "position", 2),
        values("feed_id", "g", "name", "c", "position", 3)});

    // The ? is filled from the argument array, so the two rows with feed_id f change and g's row
    // keeps its name.
    assertEquals(2, resolver.update(uri("video_feed"), values("name", "x"), "feed_id = ?", new String[] {"f"}));
    assertEquals(List.of("x", "x", "c"), column(uri("video_feed"), "name"));
    // judge is not updatable through the provider
    assertEquals(0, resolver.update(uri("judge"), values("name", "x"), null, null));
  }

  @Test
  public void forceUpdateReadsRowOne() {
    resolver.insert(uri("force_update"), values("version", "2.0"));
    resolver.insert(uri("force_update"), values("version", "3.0"));

    // Two rows go in, but the read returns only 2.0, because this path reads the row with id 1
    // rather than the latest.
    assertEquals(List.of("2.0"), column(uri("force_update"), "version"));
  }

  @Test
  public void typesOfEachUri() {
    // dir types mark paths that return lists and item types single rows; force_update counts as an
    // item because it reads one row.
    final String dir = "vnd.android.cursor.dir/com.abcdigital.abc.americanidol.provider/";
    final String item = "vnd.android.cursor.item/com.abcdigital.abc.americanidol.provider/";
    assertEquals(dir + "judge", resolver.getType(uri("judge")));
    assertEquals(item + "judge", resolver.getType(uri("judge/1")));
    assertEquals(dir + "contestant", resolver.getType(uri("contestant")));
    assertEquals(item + "contestant", resolver.getType(uri("contestant/1")));
    assertEquals(dir + "video", resolver.getType(uri("video/playlist")));
    assertEquals(dir + "video_home", resolver.getType(uri("video_home/playlist_home/f")));
    assertEquals(dir + "playlist_home", resolver.getType(uri("playlist_home")));
    assertEquals(dir + "playlist", resolver.getType(uri("playlist")));
    assertEquals(dir + "video_feed", resolver.getType(uri("video_feed")));
    assertEquals(dir + "feed", resolver.getType(uri("feed/a/b")));
    assertEquals(item + "force_update", resolver.getType(uri("force_update")));
  }

  @Test
  public void unknownUrisAreRejected() {
    // judge/abc fails because the id segment isn't numeric, and feed/a because the feed path needs
    // both a section and a type.
    final Uri[] unknown = {uri("judge/abc"), uri("feed/a"), uri("nothing")};
    for (Uri u : unknown) {
      try {
        resolver.query(u, null, null, null, null);
        fail("query " + u);
      } catch (UnsupportedOperationException expected) {
        // The exception message is expected to name the rejected URI.
        assertTrue(expected.getMessage().contains(u.toString()));
      }
    }
    try {
      // A single insert on judge throws, even though bulkInsert on the same URI works.
      resolver.insert(uri("judge"), values("judge_id", 1));
      fail("insert judge");
    } catch (UnsupportedOperationException expected) {
      // judges come in through bulkInsert only
    }
    try {
      resolver.delete(uri("judge/1"), null, null);
      fail("delete judge/1");
    } catch (UnsupportedOperationException expected) {
      // single rows are not deleted
    }
    try {
      resolver.getType(uri("nothing"));
      fail("getType nothing");
    } catch (UnsupportedOperationException expected) {
      // no type for an unknown URI
    }
  }
}
