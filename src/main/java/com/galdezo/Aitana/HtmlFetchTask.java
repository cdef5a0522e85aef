/*
 * Works in two halves. doInBackground, on the worker, builds the status page url from the stream's
 * scheme, host and port, fetches the page and parses its body, leaving url and errorCode in
 * fields. onPostExecute, on the UI thread, reads those fields and calls the listener. A failure
 * travels as a null result plus the error code, and a cancel stops the read loop early.
 */
package com.galdezo.Aitana;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's SHOUTcast status page (scheme://host:port/7.html for the stream's url),
 * executed with the stream's url, and reports it as a StreamInfo on the UI thread. The page's body
 * is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle (the title may hold commas). A page that can't be fetched reports onError(url, -1),
 * one that is no status line onError(url, -3); either is followed by
 * onStreamInfo(StreamInfo.empty()), so that the screen's progress dialog closes.
 */
public class HtmlFetchTask extends MetadataTask<String, StreamInfo> {

    /**
     * Receives the result of one fetch, on the UI thread.
     */
    public interface Listener {

        void onStreamInfo(StreamInfo streamInfo);

        /**
         * @param url the stream url that the task was executed with
         * @param code -1 when the page can't be fetched, -3 when it is no status line
         */
        void onError(String url, int code);

    }

    static final int ERROR_FETCH = -1;

    static final int ERROR_NOT_STATUS_LINE = -3;

    /**
     * Used both for connecting and for every read, so a stalled server ends the fetch with a
     * timeout exception that doInBackground reports as ERROR_FETCH.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The lazy .*? with DOTALL takes the text up to the first </body>, across line breaks. For
     * example, "<body bgcolor=x>3,1,9,50,7,128,A, B</body>" gives "3,1,9,50,7,128,A, B".
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    // set on the worker thread, read in onPostExecute
    private String url;

    /**
     * Stays 0 on success and is read only when the result is null.
     */
    private int errorCode;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first url passed to execute is used.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        StreamInfo streamInfo = parse(page);
        if (streamInfo == null) {
            errorCode = ERROR_NOT_STATUS_LINE;
        }
        return streamInfo;
    }

    /**
     * AsyncTask calls onCancelled instead of this after cancel(), which is why a cancelled task
     * never reaches the listener.
     */
    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (streamInfo == null) {
            listener.onError(url, errorCode);
            // onError comes first, then an empty StreamInfo, so every task that completes ends in
            // exactly one onStreamInfo call.
            streamInfo = StreamInfo.empty();
        }
        listener.onStreamInfo(streamInfo);
    }

    private String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // a SHOUTcast server answers 7.html only to a browser; to others it sends the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Calling getResponseCode again here returns the stored code without sending a new
                // request.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // stops at a cancel, so that a page that never ends doesn't hold the task
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @param page the whole status page
     * @return its status line as a StreamInfo, or null when the page holds none
     */
    static StreamInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "3,1,9,50,7,128,Hello, World" splits
        // into six numbers and "Hello, World".
        String[] fields = matcher.group(1).trim().split(",", 7);
        // A body with fewer than seven fields, such as an HTML error page, is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes its arguments in a different order from the page's fields, so
            // the indexes here are not in sequence. fields[6] is not trimmed, so the title keeps
            // any leading spaces after its comma.
            return new StreamInfo(status, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate, fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
