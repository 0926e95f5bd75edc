/*
 * Checks YAML and SQLite storage across restarts, timed backups, rejection of an invalid config,
 * and the update check against a local HTTP server. Restarts reuse the same data folder, so
 * whatever one run saved is what the next one loads. Config values are changed before start() by
 * replacing text in the bundled config.yml.
 */
package com.yourname.homesweethome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Storage across restarts, backups, a config that fails validation and the update check.
 */
class StorageAndStartTest extends ServerTest {

    @Test
    void yamlHomesSurviveARestart() throws Exception {
        start();
        // x 12.5 is listed as 12, and the teleport count is stored along with the description.
        run("move 12.5 80 -3", "/sethome base my first base", "/home base", "skip 60");
        restart();
        String out = run("/homes");
        assertTrue(out.contains("base - world 12, 80, -3 my first base (1 teleports)"), out);
    }

    @Test
    void sqliteHomesSurviveARestartAndStopCleanly() throws Exception {
        config("storage-type: yaml", "storage-type: sqlite");
        assertTrue(start().contains("Storage type: SQLITE"));
        run("move 5 70 5", "/sethome base", "/sethome mine", "/delhome mine");
        String log = restart();
        // No SEVERE line appears while SQLite shuts down and starts again.
        assertFalse(log.contains("SEVERE"), log);
        assertTrue(Files.exists(dataFolder().resolve("data/homes.db")));
        String out = run("/homes");
        assertTrue(out.contains("Your homes (1/6)"), out);
        assertTrue(out.contains("base - world 5, 70, 5"), out);
    }

    @Test
    void backupIntervalWritesABackup() throws Exception {
        config("backup-interval: 24", "backup-interval: 1");
        start();
        run("/sethome base");
        // 72000 ticks are one hour at 20 ticks a second, which reaches the 1-unit interval.
        String out = run("skip 72000");
        assertTrue(out.contains("Database backup completed: backup_"), out);
        File[] backups = dataFolder().resolve("backups").toFile().listFiles();
        assertEquals(1, backups.length);
        // One backup folder holding the single player file.
        assertEquals(1, backups[0].list().length, "one player file in the backup");
    }

    @Test
    void invalidConfigDisablesThePlugin() throws Exception {
        config("teleport-delay: 3", "teleport-delay: 99", "gui-size: 54", "gui-size: 50");
        String log = start();
        // Both errors are logged, so validation reports every bad value rather than stopping at
        // the first.
        assertTrue(log.contains("settings.teleport-delay must be between 0 and 30 (current: 99)"), log);
        assertTrue(log.contains("settings.gui-size must be multiple of 9 (current: 50)"), log);
        assertFalse(log.contains("enabled successfully"), log);
        assertTrue(run("/home").contains("plugin is disabled"));
    }

    @Test
    void updateCheckLogsANewerVersionOrTheFailure() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", exchange -> {
            // readLine drops the trailing newline, leaving "1.2.0" to compare.
            byte[] body = "1.2.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String address = "http://127.0.0.1:" + http.getAddress().getPort();
            config("update-url: \"\"", "update-url: \"" + address + "/version\"");
            assertTrue(start().contains("A new version of HomeSweetHome is out: 1.2.0 (this is 1.0.0)."));
            // No handler serves /missing, so the request fails and only a warning is logged.
            config("update-url: \"\"", "update-url: \"" + address + "/missing\"");
            String log = restart();
            assertTrue(log.contains("WARNING: Could not check for updates"), log);
            assertTrue(log.contains("enabled successfully"), log);
        } finally {
            http.stop(0);
        }
    }
}
