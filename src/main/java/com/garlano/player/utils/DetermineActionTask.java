/*
 * Resolves one URL in doInBackground on a worker thread, following redirects by hand. It then
 * classifies the response by its headers, path and, when needed, the start of its body. Non-http
 * schemes, ICY or audio responses, binary bodies and HLS become one playable entry. Other bodies
 * go to parsePls, parseXml or parseM3u, which all add their entries through add, so relative links
 * resolve against the final URL. Error statuses, too many redirects and any exception give null,
 * which onPostExecute passes to the listener.
 */
package com.garlano.player.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves one URL: an audio stream gives a single playable entry; a playlist (pls, m3u/m3u8,
 * asx, xspf) gives its entries, still to be resolved. The listener gets the result on the UI
 * thread, or null when the URL could not be fetched.
 */
public class DetermineActionTask extends AsyncTask<String, Void, Playlist> {

    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared(Playlist playlist);
    }

    private static final String TAG = DetermineActionTask.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect timeout and the read timeout of every hop.
     */
    private static final int TIMEOUT = 15000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Reading stops once this many bytes are held, so a body can exceed the cap by less than one
     * 4096-byte buffer.
     */
    private static final int MAX_BODY = 64 * 1024;

    private final MusicRetrieverPreparedListener mListener;

    public DetermineActionTask(MusicRetrieverPreparedListener listener) {
        mListener = listener;
    }

    @Override
    protected Playlist doInBackground(String... params) {
        String url = params[0];
        Playlist playlist = new Playlist();
        // mms, rtsp and the like cannot be fetched here; the player opens them itself.
        if (!url.toLowerCase(Locale.US).startsWith("http")) {
            // The startsWith check also lets https through. Anything else, such as rtsp, becomes
            // one untitled playable entry without any request.
            playlist.getPlaylistEntries().add(new PlaylistEntry(url, null, true));
            return playlist;
        }

        HttpURLConnection conn = null;
        try {
            // Redirects are followed by hand, since HttpURLConnection does not cross http/https.
            for (int i = 0; ; i++) {
                // Each hop opens a new connection. The previous one is disconnected at the end of
                // the loop, and the last one in finally.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A non-3xx status, or a 3xx with no Location (such as 304), ends the loop.
                // Statuses of 400 and above give null, while lower ones go on with this
                // connection.
                if (code / 100 != 3 || location == null) {
                    if (code >= 400) {
                        return null;
                    }
                    break;
                }
                // i counts from 0, so five redirects are followed and a sixth redirect response
                // gives null.
                if (i == MAX_REDIRECTS) {
                    return null;
                }
                // Location may be relative: "/live" received for path "/x/a.pls" keeps the host
                // and gives path "/live". url therefore always holds the absolute address, and it
                // later serves as the base for the entries.
                url = new URL(new URL(url), location).toString();
                conn.disconnect();
            }

            // A missing Content-Type becomes "", so every type test below simply fails.
            String type = conn.getContentType() != null ? conn.getContentType().toLowerCase(Locale.US) : "";
            String path = new URL(url).getPath().toLowerCase(Locale.US);
            // Header field 0 is the status line. ICY servers answer with "ICY 200 OK" instead of
            // an HTTP version.
            String status = conn.getHeaderField(0);
            boolean icy = (status != null && status.startsWith("ICY")) || conn.getHeaderField("icy-name") != null
                    || conn.getHeaderField("icy-metaint") != null || conn.getHeaderField("icy-br") != null;
            // The playlist test overrides the audio test: "audio/x-scpls" contains "pls" and
            // "audio/x-mpegurl" contains "url", so both get parsed even though they start with
            // "audio/".
            boolean playlistType = type.contains("url") || type.contains("pls") || type.contains("asx")
                    || type.contains("xspf") || path.matches(".*\\.(pls|m3u8?|asx|xspf)");

            if (!playlistType && (icy || type.startsWith("audio/") || type.equals("application/ogg"))) {
                playlist.getPlaylistEntries().add(new PlaylistEntry(url, null, true));
                return playlist;
            }

            // Only playlist-like or unrecognised responses reach this point. The capped bytes are
            // decoded as UTF-8.
            String body = read(conn.getInputStream());
            String lower = body.toLowerCase(Locale.US);
            // Binary data or an HLS playlist: the player opens the URL itself.
            if (body.indexOf('\0') >= 0 || body.contains("#EXT-X-")) {
                // These tests come before the text formats, so an HLS playlist is never split line
                // by line by parseM3u.
                playlist.getPlaylistEntries().add(new PlaylistEntry(url, null, true));
            } else if (lower.contains("[playlist]")) {
                // The format tests use the lowercased body, so "[Playlist]" also matches. The
                // parsers get the original body, so URIs and titles keep their case.
                parsePls(playlist, url, body);
            } else if (lower.contains("<asx")) {
                parseXml(playlist, url, body, "entry", "<ref\\s[^>]*href\\s*=\\s*[\"']([^\"']+)");
            } else if (lower.contains("<playlist") && lower.contains("<track")) {
                parseXml(playlist, url, body, "track", "<location>\\s*([^<]+?)\\s*</location>");
            } else {
                // Fallback for every other body. Lines holding whitespace or angle brackets and no
                // scheme are skipped.
                parseM3u(playlist, url, body);
            }
            // This can be empty when nothing was parsed, so the listener then gets an empty
            // playlist, not null.
            return playlist;
        } catch (Exception e) {
            Log.e(TAG, "Could not resolve " + url, e);
            return null;
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Playlist playlist) {
        // Runs on the UI thread, and playlist is null when resolving failed.
        mListener.onMusicRetrieverPrepared(playlist);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (out.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void add(Playlist playlist, String base, String uri, String title) {
        try {
            // Entries come out not playable, so each still has to be resolved.
            uri = new URL(new URL(base), uri.trim()).toString();
        } catch (Exception e) {
            uri = uri.trim(); // not an http URL (mms://...): kept as it is
        }
        playlist.getPlaylistEntries().add(new PlaylistEntry(uri, title, false));
    }

    /** Lines "FileN=uri" and "TitleN=title", in the order of N. */
    private static void parsePls(Playlist playlist, String base, String body) {
        // The TreeMap orders entries by N as a number: File10 comes after File2, whatever the
        // order of the lines.
        Map<Integer, String[]> entries = new TreeMap<>();
        // Case-insensitive and multiline. Group 1 is file or title, group 2 is N, and group 3 is
        // the value with surrounding spaces trimmed.
        Matcher m = Pattern.compile("(?im)^\\s*(file|title)(\\d+)\\s*=\\s*(.*?)\\s*$").matcher(body);
        while (m.find()) {
            Integer n = Integer.valueOf(m.group(2));
            if (!entries.containsKey(n)) {
                entries.put(n, new String[2]);
            }
            // A repeated key with the same N overwrites the earlier value. Slot 0 holds the uri
            // and slot 1 the title.
            entries.get(n)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3);
        }
        for (String[] entry : entries.values()) {
            // An N that has only a TitleN line gives no entry.
            if (entry[0] != null) {
                add(playlist, base, entry[0], entry[1]);
            }
        }
    }

    /** One uri per line; "#EXTINF:duration,title" names the uri after it. */
    private static void parseM3u(Playlist playlist, String base, String body) {
        String title = null;
        // Splits on CRLF, LF or a lone CR.
        for (String line : body.split("\r?\n|\r")) {
            line = line.trim();
            if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                // "#EXTINF:-1,News" sets the title to "News". Without a comma the title is null.
                title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
            } else if (!line.isEmpty() && !line.startsWith("#") && line.matches("(?i)[a-z]+://\\S+|[^<>\\s]+")) {
                // The title applies only to the next accepted uri and then resets, so a uri with
                // no #EXTINF of its own gets null.
                add(playlist, base, line, title);
                title = null;
            }
        }
    }

    /** Each element {@code block} (asx entry, xspf track) gives its uri and title. */
    private static void parseXml(Playlist playlist, String base, String body, String block, String uriRegex) {
        // Case-insensitive, lazy and dot-all, so each block is matched on its own. \b keeps
        // "<entryref" from matching "entry".
        Matcher blocks = Pattern.compile("(?is)<" + block + "\\b.*?</" + block + ">").matcher(body);
        while (blocks.find()) {
            Matcher uri = Pattern.compile("(?is)" + uriRegex).matcher(blocks.group());
            Matcher title = Pattern.compile("(?is)<title>\\s*(.*?)\\s*</title>").matcher(blocks.group());
            // Only the block's first title is used, and it names every uri in the block. An ASX
            // entry with two refs gives two entries with the same title.
            String name = title.find() ? unescape(title.group(1)) : null;
            while (uri.find()) {
                add(playlist, base, unescape(uri.group(1)), name);
            }
        }
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
