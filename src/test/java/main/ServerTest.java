/*
 * Exercises the WebSocket server end to end: a seeded JSON database file is written, the server is
 * started once, and real clients connect to it. Each new client first receives the whole database
 * as a message whose "data" array lists entries. Tests then send commands such as "+ k Name", "+ t
 * Name" or "- x Name". They check later snapshots from a client's queue, or the file itself, by
 * polling with await until a predicate holds. All tests share one server and one file, so most
 * assertions check names a test adds itself or sizes relative to a snapshot it took first.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;

// One server for the whole run: it binds port 26945 and its loop never ends. Surefire runs this under target/.
public class ServerTest {
    /**
     * Rereads the file on every call, so await can poll it the same way it polls a client's
     * messages.
     */
    static final Callable<String> FILE = () -> new String(Files.readAllBytes(Paths.get("database-smallfamily.json")));
    /**
     * Compared as exact serialized text, so the field order and the unchanged expiry of 1000
     * matter; kos stays true even though it has expired.
     */
    static final String FOE = "{\"name\":\"Foe\",\"truce\":false,\"kos\":true,\"expiry\":1000}";
    static JsonArray loaded;

    @BeforeClass
    public static void startServer() throws Exception {
        // Old is a truce whose expiry of 1000 ms after the epoch is long past, so the server is
        // expected to turn it neutral.
        Files.write(Paths.get("database-smallfamily.json"),
                ("{\"data\":[{\"name\":\"Old\",\"truce\":true,\"kos\":false,\"expiry\":1000}," + FOE + "]}").getBytes());
        // The file must exist before main runs so that the server loads it at start.
        Server.main(new String[0]);
        // The opening snapshot of the first client, taken before any test sends a command.
        loaded = data(Client.open().messages.take());
    }

    @Test
    public void loadsTheFileItStartsWith() {
        assertEquals(FOE, entry(loaded, "Foe").toString());
        assertTrue(entry(loaded, "Old") != null);
    }

    @Test
    public void sendsTheWholeDatabaseOnConnect() throws Exception {
        Client first = Client.open();
        first.send("+ k Early");
        // Waiting until the add comes back means the next client's opening snapshot must already
        // contain it.
        await(first.next, data -> entry(data, "Early") != null);
        JsonArray data = data(Client.open().messages.take());
        assertTrue(entry(data, "Early") != null && entry(data, "Foe") != null);
    }

    @Test
    public void addsTruceAndKosForEveryClientAndTheFile() throws Exception {
        Client sender = Client.open();
        Client other = Client.open();
        sender.send("+ t Alice");
        sender.send("+ k Kim");
        Predicate<JsonArray> both = data -> entry(data, "Alice") != null && entry(data, "Kim") != null;
        JsonObject alice = entry(await(sender.next, both), "Alice");
        JsonObject kim = entry(await(other.next, both), "Kim");
        // Both adds must also reach the file, not only the connected clients.
        await(FILE, both);
        assertTrue(alice.get("truce").getAsBoolean() && !alice.get("kos").getAsBoolean());
        assertTrue(kim.get("kos").getAsBoolean() && !kim.get("truce").getAsBoolean());
        long ahead = alice.get("expiry").getAsLong() - System.currentTimeMillis();
        // The expiry is about a day ahead; time spent since it was set keeps it at or below 24
        // hours, and the 23-hour floor leaves slack.
        assertTrue(ahead > 23 * 3600000L && ahead <= 24 * 3600000L);
    }

    @Test
    public void sendsEveryAddOfTwoClientsAtOnce() throws Exception {
        Client first = Client.open();
        Client second = Client.open();
        int size = data(first.messages.take()).size();
        for (int i = 0; i < 100; i++) {
            first.send("+ k First" + i);
            second.send("+ k Second" + i);
        }
        // Each broadcast may add at most one entry, so the size climbs one step at a time, for
        // example from 5 to 205 after 200 adds.
        for (int last = size, next; last < size + 200; last = next) {
            next = data(first.next.call()).size();
            assertTrue(next == last || next == last + 1);
        }
    }

    @Test
    public void removesByNameIgnoringCaseAndNothingForAnUnknownName() throws Exception {
        Client client = Client.open();
        int size = data(client.messages.take()).size();
        // The unknown name must change nothing, and "rEM" must still remove "Rem", so the size
        // goes to size + 1 and then back to size.
        client.send("- x Nobody");
        client.send("+ k Rem");
        client.send("- x rEM");
        assertEquals(size + 1, await(client.next, data -> entry(data, "Rem") != null).size());
        assertEquals(size, await(client.next, data -> entry(data, "Rem") == null).size());
    }

    @Test
    public void turnsExpiredTrucesNeutralAndKeepsExpiredKos() throws Exception {
        // String.valueOf turns a missing entry into "null" instead of throwing.
        Predicate<JsonArray> neutral = data -> String.valueOf(entry(data, "Old"))
                .equals("{\"name\":\"Old\",\"truce\":false,\"kos\":false,\"expiry\":1000}");
        assertEquals(FOE, entry(await(Client.open().next, neutral), "Foe").toString());
        await(FILE, neutral);
    }

    @Test
    public void ignoresAMessageTooShortToRead() throws Exception {
        Client client = Client.open();
        int size = data(client.messages.take()).size();
        // A lone "+" is too short to hold a command, so a fresh client's snapshot keeps the same
        // size.
        client.send("+");
        assertEquals(size, data(Client.open().messages.take()).size());
    }

    static JsonArray data(String json) {
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("data");
    }

    /**
     * Returns the first entry whose name matches exactly, or null if there is none.
     */
    static JsonObject entry(JsonArray data, String name) {
        for (JsonElement e : data) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // Reads messages or the file until one holds what the test waits for.
    static JsonArray await(Callable<String> read, Predicate<JsonArray> wanted) throws Exception {
        // Polls every 20 ms for up to 15 seconds.
        for (long end = System.currentTimeMillis() + 15000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            try {
                JsonArray data = data(read.call());
                if (wanted.test(data)) {
                    return data;
                }
            } catch (RuntimeException e) {
                // no message yet, or the file is being written
            }
        }
        throw new AssertionError("not seen in 15 seconds");
    }

    static class Client extends WebSocketClient {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Waits at most one second and gives null on timeout, which await treats as no message
         * yet.
         */
        Callable<String> next = () -> messages.poll(1, TimeUnit.SECONDS);

        Client() throws Exception {
            // The same port that the server binds.
            super(new URI("ws://127.0.0.1:26945"));
        }

        // The server starts on its own thread: retry until it takes connections.
        static Client open() throws Exception {
            for (int i = 0; i < 100; i++, Thread.sleep(100)) {
                Client client = new Client();
                if (client.connectBlocking()) {
                    return client;
                }
            }
            throw new AssertionError("server not reached");
        }

        public void onOpen(ServerHandshake handshake) {}
        /**
         * Queues every message in order of arrival, for take and next to read.
         */
        public void onMessage(String message) { messages.add(message); }
        public void onClose(int code, String reason, boolean remote) {}
        public void onError(Exception ex) {}
    }
}
