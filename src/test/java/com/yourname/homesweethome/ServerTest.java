package com.yourname.homesweethome;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the plug-in on the stand-in server in a fresh folder and runs console lines, as the README's
 * start command does.
 */
abstract class ServerTest {

    @TempDir
    Path folder;

    StandInServer server;
    private ByteArrayOutputStream console;

    /** Starts the server with the named stand-in plug-ins and returns what start-up printed. */
    String start(String... standIns) throws Exception {
        console = new ByteArrayOutputStream();
        server = new StandInServer(folder.toFile(), "Steve", new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start(getClass().getClassLoader(), List.of(standIns));
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Stops the running server and starts a new one on the same folder; returns what both printed. */
    String restart(String... standIns) throws Exception {
        return run("stop") + start(standIns);
    }

    String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(server.perform(line));
        }
        return output.toString();
    }

    Path dataFolder() {
        return folder.resolve("plugins/HomeSweetHome");
    }

    /** Writes the bundled config.yml with each "old", "new" pair replaced, before start. */
    void config(String... replacements) throws Exception {
        String text;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), text);
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.isStopped()) {
            server.perform("stop");
        }
    }
}
