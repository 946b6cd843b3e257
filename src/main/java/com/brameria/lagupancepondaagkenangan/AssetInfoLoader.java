package com.brameria.lagupancepondaagkenangan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the status of a live stream: fetches the /7.html page of the stream's server and reads
 * its one line, "current,online,peak,max,unique,bitrate,song title".
 */
public class AssetInfoLoader extends AudioInfoTask<String, StreamInfo> {

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

    private final ResultListener listener;
    private String url;
    private int error;

    public AssetInfoLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo load(String url) {
        this.url = url;
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends its stream instead of the page unless the client names a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        String[] fields = (body.find() ? body.group(1) : page.toString()).trim().split(",", 7);
        try {
            if (fields.length == 7) {
                StreamInfo info = new StreamInfo(fields[6]);
                info.currentListeners = Integer.parseInt(fields[0]);
                info.online = Integer.parseInt(fields[1]);
                info.peakListeners = Integer.parseInt(fields[2]);
                info.maxListeners = Integer.parseInt(fields[3]);
                info.uniqueListeners = Integer.parseInt(fields[4]);
                info.bitrate = Integer.parseInt(fields[5]);
                return info;
            }
        } catch (NumberFormatException e) {
            // Not a status page: reported below.
        }
        error = -3;
        return null;
    }

    /**
     * A server that gave no status page is reported first, so the screen stops asking it.
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onResult(info);
    }

    /**
     * Gets the status of the stream, on the main thread.
     */
    public interface ResultListener {

        /**
         * Called once per lookup.
         *
         * @param info the status, or null when the lookup failed
         */
        void onResult(StreamInfo info);

        /**
         * Called before {@link #onResult} when the server gave no status page.
         *
         * @param url  the stream URL the lookup ran with
         * @param code -1 when the page could not be fetched, -3 when it is not a status page
         */
        void onError(String url, int code);
    }
}
