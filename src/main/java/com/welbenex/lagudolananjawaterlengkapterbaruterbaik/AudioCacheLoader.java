package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into an AudioCacheMap, publishes it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service was stopped meanwhile. The broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.";
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");
        String result = "CANCELLED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            if (!cancelled) {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
