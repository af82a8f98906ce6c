/*
 * Checks that saving a feed enclosure from a host that accepts connections but never answers ends
 * in UnableToSaveEnclosureException instead of hanging.
 */
package coldfusion.syndication;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enclosures of a feed, saved into a folder. */
class RSSParserTest {

    @Test
    void anEnclosureHostThatNeverAnswersFailsAfterTheFeedTimeout(@TempDir Path dir) throws Exception {
        // The socket is never accepted: the connection is queued with a backlog of 1, but no byte
        // ever comes back.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/a.mp3";
            // The 20-second preemptive limit turns a hang into a failure instead of blocking the
            // run.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(FeedReader.UnableToSaveEnclosureException.class,
                    () -> RSSParser.saveEnclosure(url, dir.toString(), true, false, "test", 1000)));
        }
    }
}
