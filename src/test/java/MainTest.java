/*
 * Tests Main's entry points against a Redis server on localhost. Before each test two signal
 * chunks of 4 channels by 44 samples are written to one fixed stream, and the stream is deleted
 * afterwards. Most tests pass if Main returns without throwing. The subscribe test captures
 * standard output and checks that the channel name is printed as a whole line.
 */
import static ir.ac.torlavia.scs.birdslab.Chunks.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Main's entry points read the stream the device writes, here on the local Redis.
 */
class MainTest {
    /**
     * The name is fixed rather than random like the other tests' keys, so every test here writes
     * to and deletes the same key.
     */
    static final String stream = "st_1401_05_11_02";

    static {
        // Set in a static initializer so the property exists before any test reaches Main.
        System.setProperty("redis.host", "127.0.0.1");
    }

    @BeforeEach
    void writeEntries() {
        // "*" lets Redis assign the entry ID; chunks 0 and 1 each carry 4 x 44 floats at a rate of
        // 1000.
        xadd(stream, "*", chunk(0, 4, 44, 1000));
        xadd(stream, "*", chunk(1, 4, 44, 1000));
    }

    @AfterEach
    void deleteStream() {
        // Deleting the key after each test means the next test starts with exactly the two entries
        // written above.
        jedis.del(stream);
    }

    @Test
    void xRangeRunsWithoutArguments() throws Exception {
        Main.main(new String[0]);
    }

    @Test
    void streamReadLastEntry() throws Exception {
        Main.main(new String[]{"StreamReadLastEntry"});
    }

    @Test
    void xReadLastOneSingleField() throws Exception {
        // The third chunk is added about 300 ms later from another connection, so a read that
        // waits for new entries has one to return.
        xaddLater(stream, "*", chunk(2, 4, 44, 1000));
        Main.main(new String[]{"XReadLastOneSingleField"});
    }

    @Test
    void subscribePrintsTheChannelOfAPublishedMessage() throws Exception {
        String channel = "test:MainTest:" + UUID.randomUUID();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The subscriber thread is never joined; as a daemon it cannot keep the JVM alive
            // after the tests.
            Thread subscriber = new Thread(Main::TEST_Subscribe);
            subscriber.setDaemon(true);
            subscriber.start();
            // Publishes up to 50 times at 100 ms intervals because Redis drops a message published
            // before the subscription is in place; the loop stops once the channel appears in the
            // output.
            for (int i = 0; i < 50 && !printed.toString().contains(channel); i++) {
                jedis.publish(channel, "x");
                Thread.sleep(100);
            }
        } finally {
            // Restored in finally so later tests print to the real console even if the loop is
            // interrupted.
            System.setOut(stdout);
        }
        // Appending the line separator requires the channel to be printed as its own line, not
        // merely somewhere in the output.
        assertTrue(printed.toString().contains(channel + System.lineSeparator()));
    }
}
