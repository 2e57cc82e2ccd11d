package com.mivorio.dev628627.app649760;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the 7.html statistics page of the server of a live stream url.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancellable {
    private final ShoutcastInfoCallback callback;

    public ShoutcastInfoTask(ShoutcastInfoCallback callback) {
        this.callback = callback;
    }

    /** The statistics page of the server of a live stream url; null for a url that is not one. */
    static String statisticsPage(String streamUrl) {
        try {
            return new URL(new URL(streamUrl), "/7.html").toString();
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = NetworkUtils.openConnection(statisticsPage(urls[0]),
                    "text/html", null, 15000, 15000);
            // Such servers answer a browser with the page and a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.handleShoutcastInfo(info);
    }
}
