/*
 * An IntentService that copies one packaged track from the app's assets into the public folder for
 * ringtones, notifications or alarms. It registers the copy in the media store flagged as that
 * kind and sets it as the system default for that kind. Its inputs are three extras: the
 * AudioItem, the asset folder and the RingtoneManager type, which defaults to ringtone. From
 * Android Q the media store creates the file through RELATIVE_PATH and the copy writes to its
 * content uri. On earlier versions the file is written directly and then registered with its path
 * and size. Each request ends in one local broadcast.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a packaged track into the public folder for its kind of sound, registers it in the media
 * store as that kind and makes it the default ringtone, notification or alarm sound. Broadcasts
 * RINGTONE_SET, or ERROR with extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The folder is chosen from the type: TYPE_ALARM picks DIRECTORY_ALARMS, TYPE_NOTIFICATION
        // picks DIRECTORY_NOTIFICATIONS, and any other value picks the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        // The success intent is built first. A failure only changes its action and adds the
        // message, so exactly one broadcast goes out per request.
        Intent result = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Only packaged tracks are copied (the screens refuse live streams); a remote track ends in ERROR.
            if (item == null || !item.isAsset() || item.uri == null || folder == null)
                throw new IOException(getString(R.string.error_invalid_parameters));
            // Only the last path segment is kept, so uri "tones/a.ogg" gives the name "a.ogg". The
            // asset itself is still opened with the full uri under folder.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type comes from the file extension; an unknown extension yields null, and
            // null is what gets stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For each of the three known types exactly one of these flags is true. IS_MUSIC is
            // cleared so the copy is marked as a sound and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // The asset is opened before anything is written, so a missing asset fails in either
            // branch with no file or media row created.
            try (InputStream in = getAssets().open(folder + "/" + item.uri)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // insert returns null when the media store refuses the row, and the file name
                    // then becomes the error message.
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException(name);
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    File file = new File(dir, name);
                    // mkdirs runs only when the folder is absent; if it fails, the folder path is
                    // the error message.
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException(dir.getPath());
                    // A file of the same name already in the folder is overwritten.
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    // DATA and SIZE are filled in only after the copy has closed, so SIZE is the
                    // length actually written.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException(file.getPath());
                }
            }
            // Reached only after a successful insert and copy. Any IOException or RuntimeException
            // above skips this step and turns the broadcast into ERROR carrying the exception's
            // message.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR");
            result.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads in 8 KB chunks until read returns -1 at the end of the stream. Both streams are closed
     * by the callers' try-with-resources, not here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }
}
