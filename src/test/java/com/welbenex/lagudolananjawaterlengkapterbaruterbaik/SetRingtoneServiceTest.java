/*
 * Runs SetRingtoneService on its own, outside any screen, and reads its outcome from the local
 * broadcast it sends. One test sets a packaged tone as the notification sound and checks the
 * copied file, its media store row and the default URI. The other points the item at a missing
 * file and expects an error broadcast.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a listener for both outcome actions, builds the service with the three extras it
     * reads, and handles the intent on the test thread. Local broadcasts are delivered through the
     * main looper, so it is idled before counting. Exactly one broadcast, success or error, must
     * arrive.
     */
    private Intent run(AudioItem item, String folder, int type) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    private Playlist playlist46() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio325046/playlist_1";
        expander.playlistId = "Audio325046";
        return expander.withResources(context, R.array.Audio325046_track_files, R.array.Audio325046_track_titles,
                R.array.Audio325046_track_descriptions, R.array.Audio325046_track_types).build();
    }

    @Test
    public void packagedTrackBecomesTheDefaultNotificationSound() throws Exception {
        Playlist playlist = playlist46();
        // Item 0 of this playlist is tone_d.ogg, the packaged file compared byte for byte below.
        Intent result = run(playlist.getItem(0), playlist.audioFolder, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        // The default is the media store entry of the copy in the public notifications folder.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(set, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The copy must land in the Notifications folder of external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
            // The path is relative to the working directory, the module root under a normal test
            // run.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio325046/playlist_1/tone_d.ogg")),
                    Files.readAllBytes(file.toPath()));
            // A notification sound is flagged as a notification but not as a ringtone in the media
            // store row.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
    }

    @Test
    public void missingTrackGivesError() {
        Playlist playlist = playlist46();
        AudioItem item = playlist.getItem(0);
        // Only the uri is changed, so the folder is valid and only the file lookup fails.
        item.uri = "no_such_tone.ogg";
        Intent result = run(item, playlist.audioFolder, RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE"));
    }
}
