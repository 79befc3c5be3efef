/*
 * Checks the Playlist model without any screen: expanding the shipped track arrays, saving and
 * reading the JSON file, stepping through tracks under each repeat and shuffle mode, and AudioItem
 * parceling. Each test builds a fresh playlist through build45, so no state carries over between
 * tests except files the app writes. Expected results are compact strings made by titles and walk,
 * which turn the playlist's state into one comparable value.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Expands the three-tone playlist from its four parallel resource arrays. The expander must
     * get name and playlistId before withResources, since the tests read them back as audioFolder
     * and ownerClass.
     */
    private Playlist build45() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio325045/playlist_0";
        expander.playlistId = "Audio325045";
        return expander.withResources(context, R.array.Audio325045_track_files, R.array.Audio325045_track_titles,
                R.array.Audio325045_track_descriptions, R.array.Audio325045_track_types).build();
    }

    /**
     * Joins each title with a marker of its kind: ";" after an asset track and "!" after any
     * other. Three packaged tones therefore give "Tone C;Tone D;Tone E;", and one non-asset item
     * would show up as "Tone C!".
     */
    private static String titles(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++)
            text.append(playlist.getItem(i).title).append(playlist.getItem(i).isAsset() ? ";" : "!");
        return text.toString();
    }

    @Test
    public void expanderExpandsTheShippedPlaylistFileAndKeepsTheFolder() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio325045_track_types, R.array.Audio325045_track_files));
        Playlist playlist = build45();
        assertEquals("Tone C;Tone D;Tone E;", titles(playlist));
        // The stored uri is the bare file name, not a path that includes the playlist folder.
        assertEquals("tone_d.ogg", playlist.getUri(1));
        // A manager rebuilds it from only its id and title.
        Playlist again = new Playlist.PlaylistExpander(playlist.id, playlist.title).expand(
                context.getResources().getStringArray(R.array.Audio325045_track_files),
                context.getResources().getStringArray(R.array.Audio325045_track_titles),
                context.getResources().getStringArray(R.array.Audio325045_track_descriptions),
                context.getResources().getStringArray(R.array.Audio325045_track_types)).build();
        assertEquals("Tone C;Tone D;Tone E;", titles(again));
        // The second expander gets only the id and title, so the folder and owner asserted here
        // must come from those two values.
        assertEquals("Audio325045/playlist_0", again.audioFolder);
        assertEquals("Audio325045", again.ownerClass);
        assertTrue(again.isSameAs(playlist));
    }

    @Test
    public void savedPlaylistReadsBackAndMissingFileIsNotFound() throws Exception {
        Playlist playlist = build45();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // The file is written under the app's private files by name, and the same name is opened
        // below.
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "p.json");
        assertFalse(loader.hasError());
        // The loader's timestamp is compared with the wall clock, so it must record the save time
        // in milliseconds. A minute leaves room for a slow test run.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.hasSameTracks(playlist));
        assertEquals("Audio325045/playlist_0", read.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(2, read.getCurrentIndex());
        // The test expects a name with no saved file to make open throw, not to return with
        // hasError set.
        try {
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Calls advance the given number of times, writing the new index after each success and "end"
     * after each failure. Starting on track 0 of three with repeat off, four end-of-track steps
     * give "1", "2", "end", "end".
     */
    private static String walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < steps; i++)
            path.append(playlist.advance(reason) ? playlist.getCurrentIndex() : "end");
        return path.toString();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = build45();
        assertEquals("12endend", walk(playlist, Playlist.AdvanceReason.END_OF_TRACK, 4));
        // The test expects three steps back from where the walk stopped to reach track 0.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With one-track repeat, the end of a track replays the same index, so two steps give
        // "00".
        assertEquals("00", walk(playlist, Playlist.AdvanceReason.END_OF_TRACK, 2));
        // A manual advance ignores one-track repeat and still stops after the last track.
        assertEquals("12end", walk(playlist, Playlist.AdvanceReason.MANUAL, 3));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all-track repeat, the end of track 2 wraps to 0, so five steps from 2 give "0",
        // "1", "2", "0", "1".
        assertEquals("01201", walk(playlist, Playlist.AdvanceReason.END_OF_TRACK, 5));
        playlist.previous();
        playlist.previous();
        // Stepping back also wraps under all-track repeat: from 1, two steps give 0 and then 2.
        assertEquals(2, playlist.getCurrentIndex());
        // Shuffled: every other track once, then the end under OFF.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, the current track and two manual advances must be three different
        // indexes, so the shuffled order visits each track once.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        for (int i = 0; i < 2; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build45().getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel must be rewound to its start before reading, or readParcelable would start
        // after the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isAsset());
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }
}
