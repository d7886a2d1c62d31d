/*
 * Serves demo video clips by name, checking each against a SHA-256 hex digest from a catalog read
 * once at construction. read() tries a disk cache file named after the expected digest, re-hashes
 * it, and falls back to the supplied Downloader, caching verified downloads that fit the byte
 * budget. Caching writes a temporary file, renames it, then evicts the least recently touched
 * clips until the folder fits the budget. The static download() fetches over HTTPS and follows
 * redirects by hand so every hop's host is checked. It has the same shape as Downloader.download,
 * so it can serve as one.
 */
package com.fenvoto.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

final class DemoStore {
    /**
     * Computed in long arithmetic: 48 × 1024 × 1024 = 50,331,648 bytes.
     */
    static final long CACHE_BYTES = 48L * 1024 * 1024;
    /**
     * download() appends the demo name and ".mp4" to this prefix.
     */
    static final String BASE =
            "https://github.com/example-user/fenvoto-demos/releases/download/v1.0.0/";

    /**
     * Implementations return the whole clip; read() checks length and digest itself.
     */
    interface Downloader {
        byte[] download(String name) throws IOException;
    }

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes; caps both cached reads and downloads.
     */
    private static final int CLIP_LIMIT = 8 * 1024 * 1024;

    private final File directory;
    private final long budget;
    private final Downloader downloader;
    /**
     * Demo name to 64-char lowercase hex digest; filled only by the constructor.
     */
    private final Map<String, String> hashes = new HashMap<>();

    /**
     * Each catalog line must be "name digest" split by exactly one space; an empty line, a double
     * space or uppercase hex fails the patterns and aborts construction. A repeated name keeps its
     * last digest.
     */
    DemoStore(File directory, InputStream catalog, long budget, Downloader downloader)
            throws IOException {
        this.directory = directory;
        this.budget = budget;
        this.downloader = downloader;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(catalog, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.split(" ");
                if (fields.length != 2
                        || !fields[0].matches("[a-z0-9-]{1,80}")
                        || !fields[1].matches("[0-9a-f]{64}")) throw new IOException("Invalid demo catalog");
                hashes.put(fields[0], fields[1]);
            }
        }
    }

    /**
     * Synchronized so concurrent callers never race on the cache file or the shared temporary
     * name.
     */
    synchronized byte[] read(String name) throws IOException {
        String expected = hashes.get(name);
        if (expected == null) throw new IOException("Unknown demo");
        // Keyed by digest, not name, so a catalog digest change simply misses the old file.
        File cached = new File(directory, expected + ".mp4");
        if (cached.isFile()) {
            try (InputStream stream = new FileInputStream(cached)) {
                byte[] media = readClip(stream);
                // Re-hashing catches truncated or altered cache files; touching the time marks the
                // clip as recently used for eviction.
                if (expected.equals(digest(media))) {
                    cached.setLastModified(System.currentTimeMillis());
                    return media;
                }
            } catch (IOException ignored) {
            }
            // Reached after a read error, an oversized file or a digest mismatch; the file is
            // dropped and fetched again.
            cached.delete();
        }
        byte[] downloaded = downloader.download(name);
        if (downloaded.length == 0 || downloaded.length > CLIP_LIMIT
                || !expected.equals(digest(downloaded))) {
            throw new IOException("Incomplete or unexpected demo");
        }
        // A clip bigger than the whole budget is returned but never cached.
        if (downloaded.length <= budget) cache(cached, downloaded);
        return downloaded;
    }

    /**
     * Best effort: any failure leaves the clip uncached without reporting it.
     */
    private void cache(File cached, byte[] media) {
        if (!directory.isDirectory() && !directory.mkdirs()) return;
        File temporary = new File(directory, "incoming.part");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(media);
            }
            if (!temporary.renameTo(cached)) return;
            // Only .mp4 files count, so the temporary file is never evicted or totalled.
            File[] files = directory.listFiles((folder, filename) -> filename.endsWith(".mp4"));
            if (files == null) return;
            // Oldest modification time first, so least recently read clips go first.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long total = 0;
            for (File file : files) total += file.length();
            for (File file : files) {
                // Example with a 10 MB budget holding 4 MB (oldest), 5 MB and the new 6 MB: 15 →
                // 11 → 6, then stop. The new clip is always kept.
                if (total <= budget) break;
                if (cached.equals(file)) continue;
                long size = file.length();
                if (file.delete()) total -= size;
            }
        } catch (IOException ignored) {
        } finally {
            // After a successful rename the temporary file no longer exists, so this only clears
            // failed writes.
            temporary.delete();
        }
    }

    /**
     * Lowercase hex, high nibble first: byte 0xA7 gives 10 → 'a' and 7 → '7'. Every Java platform
     * must provide SHA-256, so the catch should not run.
     */
    private static String digest(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder result = new StringBuilder(64);
            for (byte value : hash) {
                result.append(hex[(value & 0xff) >>> 4]).append(hex[value & 0x0f]);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * The check runs before writing: exactly 8,388,608 bytes pass, one more throws. The caller
     * closes the stream.
     */
    private static byte[] readClip(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = input.read(buffer)) != -1;) {
            if (output.size() + read > CLIP_LIMIT) throw new IOException("Video exceeds size limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static byte[] download(String name) throws IOException {
        URL url = new URL(BASE + name + ".mp4");
        // At most five requests: the original and four redirects.
        for (int redirect = 0; redirect <= 4; redirect++) {
            String host = url.getHost();
            // Checked before every request, including redirect targets: HTTPS only, no user info,
            // default or 443 port, and one of three hosts.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)
                    || (!"github.com".equals(host)
                    && !"release-assets.githubusercontent.com".equals(host)
                    && !"objects.githubusercontent.com".equals(host))) {
                throw new IOException("Unexpected media host");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Automatic redirects would skip the host check above.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(9_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("User-Agent", "FENVOTO-Android/0.8.8");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing media location");
                    // Relative Location values resolve against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Media server HTTP " + status);
                try (InputStream input = connection.getInputStream()) {
                    return readClip(input);
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached when the fifth response is still a redirect.
        throw new IOException("Too many media redirects");
    }
}
