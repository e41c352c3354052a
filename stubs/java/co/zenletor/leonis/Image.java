/*
 * Stand-in for the platform library's Image (co.zenletor.leonis), written from its callers in the
 * Offers kit: bitmaps by URL, kept in memory and as files directly in the context's cache dir.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Image {

    public interface ImageListener {
        void onDone(View view, Bitmap bitmap);
    }

    private static Image instance;

    private final Context context;
    private final Map<String, Bitmap> memory = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService loader = newLoader();

    private Image(Context context) {
        this.context = context;
    }

    public static synchronized Image getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new Image(application);
        }
        return instance;
    }

    /** From memory, from the cache file, or downloaded; null when it can't be had. */
    public Bitmap getSyncBitmap(String url) {
        if (url == null) return null;
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) return bitmap;
        File file = new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()));
        try {
            if (!file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    if (connection.getResponseCode() != 200) return null;
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            byte[] data = Files.readAllBytes(file.toPath());
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            file.delete();
            return null;
        }
        if (bitmap != null) memory.put(url, bitmap);
        return bitmap;
    }

    /** Loads off the caller's thread and calls the listener on the main thread. */
    public void getBitmap(final String url, final View view, final ImageListener listener) {
        final ExecutorService current = loader;
        current.execute(() -> {
            final Bitmap bitmap = getSyncBitmap(url);
            main.post(() -> {
                if (!current.isShutdown() && listener != null) listener.onDone(view, bitmap);
            });
        });
    }

    /** Drops the pending loads. */
    public synchronized void onStop() {
        loader.shutdownNow();
        loader = newLoader();
    }

    public void onDestory() {
        memory.clear();
    }

    private static ExecutorService newLoader() {
        return Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "Image");
            thread.setDaemon(true);
            return thread;
        });
    }
}
