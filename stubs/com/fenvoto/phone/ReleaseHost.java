/*
 * Stand-in for the release host that DemoStore.download fetches demo clips from, which these
 * machines cannot reach: an https URLStreamHandlerFactory that answers as the host does. A download
 * URL on github.com redirects to release-assets.githubusercontent.com, which answers 200 with the
 * clip of that name from stubs/demos/, or 404. Any other https address fails as offline. Each
 * answer is printed.
 */
package com.fenvoto.phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ReleaseHost {
    static final File CLIPS = new File("stubs/demos");
    /** Where a download redirects to, and how many requests the host has answered. */
    public static String assets = "https://release-assets.githubusercontent.com/fenvoto-demos/";
    public static int answered;

    /** The factory can be set once per JVM; a later call keeps the one in place. */
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override protected URLConnection openConnection(URL url) { return new Answer(url); }
                    });
        } catch (Error alreadySet) { /* Installed by an earlier sandbox of this JVM. */ }
    }

    private static final class Answer extends HttpURLConnection {
        private String location;
        private File clip;

        Answer(URL url) { super(url); }

        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }

        @Override public int getResponseCode() throws IOException {
            if (responseCode != -1) return responseCode;
            String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            if ("github.com".equals(url.getHost()) && url.getPath().contains("/releases/download/")) {
                location = assets + name;
                responseCode = HTTP_MOVED_TEMP;
            } else if (url.getHost().endsWith(".githubusercontent.com")) {
                clip = new File(CLIPS, name);
                responseCode = clip.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
            } else throw new IOException("No network for " + url);
            answered++;
            System.out.println("release host: GET " + url + " -> " + responseCode
                    + (location == null ? "" : " " + location));
            return responseCode;
        }

        @Override public String getHeaderField(String name) {
            return "Location".equalsIgnoreCase(name) ? location : null;
        }

        @Override public InputStream getInputStream() throws IOException {
            if (getResponseCode() != HTTP_OK) throw new FileNotFoundException(url.toString());
            return new FileInputStream(clip);
        }
    }
}
