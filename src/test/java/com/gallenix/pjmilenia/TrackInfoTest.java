/*
 * Tests the remote, asset and local metadata tasks. Each task is started with a listener and hands
 * back a TrackResult. result runs a task and pumps the main thread until the listener fires or 20
 * seconds pass. remote serves a status page from a loopback HTTP server and points the remote task
 * at /stream on that server's port. The tests check which fields come from a comma-separated
 * status line or from retriever tags, and that an unreadable source yields the shared
 * TrackResult.empty() instance.
 */
package com.gallenix.pjmilenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Starts a task with a listener, as the screen does, and waits for its result. */
    private static TrackResult result(Function<LoadingTaskFinishedListener, Runnable> start)
            throws InterruptedException {
        // A lambda can only capture effectively final locals, so the listener writes its result
        // into this one-element array.
        TrackResult[] result = new TrackResult[1];
        start.apply(finished -> result[0] = (TrackResult) finished).run();
        long deadline = System.currentTimeMillis() + 20000;
        // Each pass lets ServiceHost.idleMain run and then sleeps 5 ms. On timeout the method
        // returns null, and the caller's assertions fail.
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            ServiceHost.idleMain();
            Thread.sleep(5);
        }
        return result[0];
    }

    /** A stream on a loopback server whose /7.html answers with the given page. */
    private static TrackResult remote(String page) throws IOException, InterruptedException {
        // Port 0 asks the system for any free port, which is read back from getAddress. Backlog 0
        // means the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, while the task gets /stream. The test therefore passes only if
        // the task builds the /7.html address from the stream's host and port, because other paths
        // get a 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length sent is the UTF-8 byte count, which matches exactly what is written
            // below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            return result(listener -> () -> new RemoteMetadataTask(listener).execute(stream));
        } finally {
            // stop(0) sits in finally, so the server closes even when the task timed out and
            // result returned null.
            server.stop(0);
        }
    }

    @Test
    public void remoteTaskReadsTheStatusLine() throws IOException, InterruptedException {
        // Expected mapping of the line: 4 is current, 1 is online, 9 is peak, 32 is max, 12 is
        // total and 128 is bitrate. The name "Song, Part 2" itself holds a comma, so the name must
        // be everything after the sixth comma.
        TrackResult result = remote("<html><body>4,1,9,32,12,128,Song, Part 2</body></html>");
        assertEquals("Song, Part 2", result.getStreamName());
        assertEquals(1, result.online);
        assertEquals(4, result.currentListeners);
        assertEquals(12, result.totalListeners);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void remoteTaskGivesEmptyForAnotherPageOrNoServer() throws IOException, InterruptedException {
        // assertSame checks identity, so empty() must return one shared instance rather than a new
        // object each time.
        assertSame(TrackResult.empty(), remote("<html><body>Not a status page</body></html>"));
        int closedPort;
        // The socket binds a free loopback port and is closed at once, so the task's connection to
        // that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + closedPort + "/";
        assertSame(TrackResult.empty(), result(listener -> () -> new RemoteMetadataTask(listener).execute(stream)));
    }

    @Test
    public void assetTaskReadsTheTags() throws IOException, InterruptedException {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("tone_low.wav");
        // Shadow metadata is keyed by descriptor, offset and length, so the task must hand the
        // retriever exactly these three values or it finds no tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        // The tag holds 64000 and the expected bitrate is 64, so the task divides the tag by 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        TrackResult result = result(listener -> () -> new AssetMetadataTask(listener).execute(asset));
        assertEquals("Low tone", result.getStreamName());
        assertEquals(64, result.bitrate);
        assertEquals(1, result.online);
    }

    @Test
    public void localTaskReadsTheTagsOrGivesEmpty() throws InterruptedException {
        ShadowMediaMetadataRetriever.addMetadata("/music/song.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        TrackResult result = result(listener -> () -> new LocalMetadataTask(listener).execute("file:///music/song.wav"));
        assertEquals("Song", result.getStreamName());
        assertEquals(1, result.online);

        // This makes the retriever throw for the path, and the task must turn that failure into
        // the empty result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.wav"),
                new IllegalArgumentException("unreadable"));
        assertSame(TrackResult.empty(),
                result(listener -> () -> new LocalMetadataTask(listener).execute("/music/broken.wav")));
    }
}
