/*
 * Tests DemoStore, which fetches exercise demo clips, checks each against the SHA-256 digest its
 * catalog lists and keeps verified clips in a cache folder named by digest. The first test goes
 * through the page's request path and counts the answers given by ReleaseHost. The rest build a
 * DemoStore directly from an in-memory catalog, a byte budget and a lambda that returns a clip's
 * bytes for its name, so nothing leaves the test.
 */
package com.fenvoto.tracker;

import static com.fenvoto.phone.Phone.sha256;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import com.fenvoto.phone.Phone;
import com.fenvoto.phone.ReleaseHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DemoStoreTest extends Launched {
    /**
     * The catalog is handed to DemoStore as a UTF-8 stream, so a test can write the lines inline.
     */
    static InputStream catalog(String text) { return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * The first request costs two host answers, a redirect and then the clip, and leaves a file
     * named by the clip's digest. The repeat request must leave the counter unchanged, which
     * proves it came from that cache file, and a clip the catalog lacks gives 503.
     */
    @Test public void demoDownloadedVerifiedCachedThenServedFromCache() throws Exception {
        String url = Phone.ASSETS + "demo-media/squat.mp4";
        int before = ReleaseHost.answered;
        WebResourceResponse first = Phone.request(activity, url);
        assertEquals(200, first.getStatusCode());
        assertEquals("video/mp4", first.getMimeType());
        byte[] clip = Files.readAllBytes(new File("stubs/demos/squat.mp4").toPath());
        assertEquals(sha256(clip), sha256(first.getData().readAllBytes()));
        assertEquals("a redirect, then the clip", before + 2, ReleaseHost.answered);
        assertTrue(new File(app.getCacheDir(), "exercise-demos/" + sha256(clip) + ".mp4").isFile());
        assertEquals(sha256(clip), sha256(Phone.request(activity, url).getData().readAllBytes()));
        assertEquals(before + 2, ReleaseHost.answered);
        assertEquals(503, Phone.request(activity, Phone.ASSETS + "demo-media/unknown.mp4").getStatusCode());
    }

    /**
     * The constructor checks the catalog as it is read: a name made of lowercase letters, digits
     * or hyphens, exactly one space, then the full lowercase hex digest, with no blank lines. Each
     * bad form below must throw IOException from the constructor alone, before any read.
     */
    @Test public void catalogLinesMustBeNameSpaceLowercaseDigest() throws Exception {
        String digest = sha256(new byte[1]);
        new DemoStore(app.getCacheDir(), catalog("a-1 " + digest + "\nb " + digest), 10, name -> new byte[1]);
        for (String bad : new String[] {"a " + digest.toUpperCase(), "a  " + digest, "a " + digest + "\n\nb " + digest,
                "A " + digest, "a " + digest.substring(1)}) {
            try {
                new DemoStore(app.getCacheDir(), catalog(bad), 10, name -> new byte[1]);
                fail(bad);
            } catch (IOException expected) { }
        }
    }

    /**
     * The catalog expects the digest of {1} but the supplier returns {2}, so read must throw, and
     * the folder must not even exist afterwards, meaning nothing was written before the check.
     */
    @Test public void mismatchedDownloadRefusedAndNotCached() throws Exception {
        File folder = new File(app.getCacheDir(), "mismatch");
        DemoStore store = new DemoStore(folder, catalog("a " + sha256(new byte[] {1})), 100, name -> new byte[] {2});
        try { store.read("a"); fail(); } catch (IOException expected) { }
        assertFalse(folder.exists());
    }

    /**
     * Clips a, b and c are 4, 5 and 6 bytes against a budget of 10. The first byte is the letter,
     * so every digest differs. After a and b, 9 bytes are cached; adding c makes 15, and dropping
     * a leaves 11, still over, so b goes too and only c's 6 bytes remain. The modification times
     * are set by hand so that a is plainly older than b.
     */
    @Test public void cacheEvictsLeastRecentlyUsedWithinTheBudget() throws Exception {
        Map<String, byte[]> clips = new HashMap<>();
        StringBuilder lines = new StringBuilder();
        for (String name : new String[] {"a", "b", "c"}) {
            clips.put(name, new byte[name.charAt(0) - 'a' + 4]);
            clips.get(name)[0] = (byte) name.charAt(0);
            lines.append(name).append(' ').append(sha256(clips.get(name))).append('\n');
        }
        File folder = new File(app.getCacheDir(), "evict");
        DemoStore store = new DemoStore(folder, catalog(lines.toString().trim()), 10, clips::get);
        store.read("a");
        new File(folder, sha256(clips.get("a")) + ".mp4").setLastModified(1000);
        store.read("b");
        new File(folder, sha256(clips.get("b")) + ".mp4").setLastModified(2000);
        store.read("c");
        assertFalse(new File(folder, sha256(clips.get("a")) + ".mp4").exists());
        assertFalse(new File(folder, sha256(clips.get("b")) + ".mp4").exists());
        assertTrue(new File(folder, sha256(clips.get("c")) + ".mp4").exists());
    }

    /**
     * The stub host redirects to its own media host. Once the expected assets host is changed,
     * download must refuse with that message. The finally block restores the shared static, so
     * later tests still see the stub host.
     */
    @Test public void redirectToAnotherHostRefused() {
        String assets = ReleaseHost.assets;
        ReleaseHost.assets = "https://media.example.com/";
        try { DemoStore.download("squat"); fail(); }
        catch (IOException expected) { assertEquals("Unexpected media host", expected.getMessage()); }
        finally { ReleaseHost.assets = assets; }
    }
}
