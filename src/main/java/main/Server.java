/*
 * Runs a WebSocket server on port 26945 that keeps a list of player entries (name, truce, kos,
 * expiry) in a JSON object and stores it in database-smallfamily.json. The constructor creates or
 * loads that file, then starts a background thread that every 10 seconds turns expired truces into
 * neutral entries, broadcasts the database and saves it. Clients send three-token commands to add
 * or remove entries, and after each command the whole database is sent to every connection and
 * written to disk. The loop body, onOpen and onMessage all synchronize on the server instance, so
 * their reads and writes of the database never overlap.
 */
package main;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Server extends WebSocketServer {
    /**
     * Root object whose "data" key must hold an array of entry objects; every method reads that
     * array without checking for it.
     */
    public JsonObject database;
    public Gson gson;
    public Server() {
        super(new InetSocketAddress(26945));
        File file = new File("database-smallfamily.json");
        if (!file.exists()) {
            database = new JsonObject();
            JsonArray data = new JsonArray();
            database.add("data", data);
            System.out.println(data);
            save();
        } else {
            load();
        }
        // The expiry thread starts inside the constructor, so it is already running before start()
        // opens the socket.
        new Thread(this::runLoop).start();
    }

    public static void main(String[] args) {
        new Server().start();
    }

    // Every 10 seconds, replaces expired truces with neutral entries and pushes the database to all clients.
    public void runLoop() {
        while (true) {
            System.out.println("Checking Expires..");
            synchronized (this) {
                try {
                    // Changes are gathered here and applied after the loop, so the array is never
                    // modified while it is being iterated.
                    ArrayList<JsonObject> expired = new ArrayList<>();
                    ArrayList<JsonObject> neutral = new ArrayList<>();
                    for (JsonElement e : database.get("data").getAsJsonArray()) {
                        JsonObject player = e.getAsJsonObject();
                        Date currentTime = new Date();
                        // Only entries that have an expiry and are still truces are checked; kos
                        // entries stay after their expiry.
                        if (player.get("expiry") != null) {
                            if (player.get("truce").getAsBoolean()) {
                                Date expiry = new Timestamp(player.get("expiry").getAsLong());
                                if (currentTime.after(expiry)) {
                                    System.out.println("Truce Expired! " + player.get("name").getAsString());
                                    expired.add(player);
                                    JsonObject neutralPlayer = new JsonObject();
                                    neutralPlayer.addProperty("name", player.get("name").getAsString());
                                    neutralPlayer.addProperty("truce", false);
                                    neutralPlayer.addProperty("kos", false);
                                    // The neutral entry keeps the past expiry, but with truce
                                    // false it is never matched again.
                                    neutralPlayer.addProperty("expiry", expiry.getTime());
                                    neutral.add(neutralPlayer);
                                }
                            }
                        }
                    }
                    expired.forEach(database.get("data").getAsJsonArray()::remove);
                    neutral.forEach(player -> database.get("data").getAsJsonArray().add(player));
                    connections().forEach((conn) -> {
                        conn.send(database + "");
                    });
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("YO WHAT");
        conn.send(database + "");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        System.out.println(message);
        // Expects "operation flag name", such as "+ t Steve"; fewer than three tokens throws
        // ArrayIndexOutOfBoundsException before anything changes, and any words after the third
        // are ignored.
        String[] args = message.split(" ");
        String operation = args[0];
        String flag = args[1];
        String name = args[2];
        if (operation.equalsIgnoreCase("+")) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", name);
            // Flag "t" gives truce true, "k" gives kos true, and any other flag leaves both false.
            obj.addProperty("truce", flag.equalsIgnoreCase("t"));
            obj.addProperty("kos", flag.equalsIgnoreCase("k"));
            Date d = new Date();
            // Date rolls hours above 23 into the next day, so at 22:00 the expiry becomes 22:00
            // tomorrow.
            d.setHours(d.getHours() + 24);
            obj.addProperty("expiry", d.getTime());
            // No duplicate check is made, so one name can have several entries.
            database.get("data").getAsJsonArray().add(obj);
        } else if (operation.equalsIgnoreCase("-")){
            for (JsonElement e : database.get("data").getAsJsonArray()) {
                JsonObject player = e.getAsJsonObject();
                // Names match case-insensitively, and only the first match is removed; the break
                // stops iteration right after the array changes.
                if (player.get("name").getAsString().equalsIgnoreCase(name)) {
                    database.get("data").getAsJsonArray().remove(player);
                    connections().forEach((c) -> c.send(database + ""));
                    break;
                }
            }
        }
        // Runs for every message, including unknown operations, so each one triggers a broadcast
        // and a save.
        connections().forEach((c) -> c.send(database + ""));
        save();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    public void load() {
        try {
            FileReader fileReader = new FileReader(new File("database-smallfamily.json"));
            // Replaces the whole in-memory database; any read or parse failure ends the process
            // with status 1.
            database = new JsonParser().parse(fileReader).getAsJsonObject();
            System.out.println(database);
            fileReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void save() {
        gson = new GsonBuilder().setPrettyPrinting().create();
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter("database-smallfamily.json");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Overwrites the file with pretty-printed JSON of the current database.
        gson.toJson(database, fileWriter);
        System.out.println(database);
        try {
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
