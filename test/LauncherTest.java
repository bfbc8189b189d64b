/*
 * Each test gets a fresh temp user.home and a new DownloadServer on a free port, and may change
 * the server's files or cutOnce before a run to shape what the launcher downloads. The launcher
 * class Main is run as a child JVM told where the server is through system properties. A run
 * counts as good when the process exits on its own and client-ran.txt appears under .zephyrx. A
 * run counts as failed when xwininfo lists a window named Error, after which the process is
 * killed.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a user starts it, in its own JVM with a fresh user.home,
 * against the stand-in download server, and reads what it left behind.
 */
class LauncherTest {

    @TempDir
    Path userHome;

    private Path home;
    private Path clientRan;
    private DownloadServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Every path the tests check is resolved from this .zephyrx folder; GameClient writes
        // client-ran.txt into its working directory, so finding it here shows the client was
        // started with this folder as its working directory.
        home = userHome.resolve(".zephyrx");
        clientRan = home.resolve("client-ran.txt");
        // Port 0 lets the system choose a free port; port() reads the chosen one back for
        // startLauncher.
        server = new DownloadServer(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private Process startLauncher() throws Exception {
        // The child uses the test's own java binary and classpath, so it finds Main and the
        // GameClient.class resource. Sending all output to launcher.log keeps the child from
        // blocking on an unread pipe.
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + userHome,
                "-Dlauncher.server=http://127.0.0.1:" + server.port(), "Main")
                .redirectErrorStream(true).redirectOutput(userHome.resolve("launcher.log").toFile()).start();
    }

    /**
     * Runs the launcher until it exits by itself and the client it started has run.
     */
    private void runLauncher() throws Exception {
        // Deleting the marker first makes each run prove itself; otherwise a second runLauncher
        // would pass on the file left by the first.
        Files.deleteIfExists(clientRan);
        // The client's file is polled for after the launcher exits, since the client may still be
        // running when the launcher exits.
        assertTrue(startLauncher().waitFor(60, SECONDS), "the launcher exits by itself");
        assertTrue(waitUntil(() -> Files.exists(clientRan)), "the client ran in the home folder");
    }

    /**
     * Polls the condition for up to 30 seconds; returns whether it came true.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 100 ms each make the 30-second limit.
        for (int tries = 0; tries < 300; tries++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void firstStartInstallsAndStartsTheClient() throws Exception {
        runLauncher();
        assertEquals("cache", Files.readString(home.resolve("LIVE/readme.txt")));
        assertEquals("map one", Files.readString(home.resolve("LIVE/maps/map1.dat")));
        assertTrue(Files.exists(home.resolve("jdk-13.0.2/bin/java")));
        assertArrayEquals(server.files.get(DownloadServer.CLIENT), Files.readAllBytes(home.resolve("ZephyrX.jar")));
    }

    @Test
    void laterStartsFetchOnlyAChangedClient() throws Exception {
        runLauncher();
        Path jar = home.resolve("ZephyrX.jar");
        // A fixed old time: if the second run rewrote the jar, its modified time would change and
        // no longer equal this value.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(jar, old);
        // Unpacked files are deleted so that, if the next run unpacked the cache or runtime again,
        // they would reappear.
        Files.delete(home.resolve("LIVE/readme.txt"));
        Files.delete(home.resolve("jdk-13.0.2/bin/java"));

        runLauncher();
        assertEquals(old, Files.getLastModifiedTime(jar), "the same client is kept");
        assertFalse(Files.exists(home.resolve("LIVE/readme.txt")), "the cache is not unpacked again");
        assertFalse(Files.exists(home.resolve("jdk-13.0.2/bin/java")), "the runtime is not unpacked again");

        // A new version changes the manifest, so the jar's bytes differ and the launcher must
        // fetch it.
        server.files.put(DownloadServer.CLIENT, DownloadServer.clientJar("2"));
        runLauncher();
        assertArrayEquals(server.files.get(DownloadServer.CLIENT), Files.readAllBytes(jar));
    }

    @Test
    void cacheEntriesLeavingTheCacheFolderAreSkipped() throws Exception {
        // The escaping entry sits between two normal ones, so the test also shows that extraction
        // goes on after one entry is skipped.
        server.files.put(DownloadServer.CACHE,
                DownloadServer.zip("first.txt", "kept", "../outside.txt", "escaped", "last.txt", "kept"));
        runLauncher();
        assertEquals("kept", Files.readString(home.resolve("LIVE/first.txt")));
        assertEquals("kept", Files.readString(home.resolve("LIVE/last.txt")));
        assertFalse(Files.exists(home.resolve("outside.txt")));
    }

    @Test
    void missingClientLeavesTheErrorDialogUp() throws Exception {
        // With no entry for this path, the server answers 404.
        server.files.remove(DownloadServer.CLIENT);
        runLauncherToErrorDialog();
    }

    @Test
    void downloadsCutMidwayAreFetchedAgain() throws Exception {
        // cutOnce is cleared on first use, so only this run's first fetch of the cache breaks.
        server.cutOnce.add(DownloadServer.CACHE);
        runLauncherToErrorDialog();

        // Both downloads break once in this run; the client must be fetched again before it
        // starts. The runtime is checked only after a third run.
        server.cutOnce.addAll(List.of(DownloadServer.JAVA, DownloadServer.CLIENT));
        runLauncher();
        assertEquals("cache", Files.readString(home.resolve("LIVE/readme.txt")));
        assertArrayEquals(server.files.get(DownloadServer.CLIENT), Files.readAllBytes(home.resolve("ZephyrX.jar")),
                "the client is fetched again in the same run");

        runLauncher();
        // After the third run, the saved jdk11.zip holds the whole served file and has been
        // unpacked.
        assertArrayEquals(server.files.get(DownloadServer.JAVA), Files.readAllBytes(home.resolve("jdk11.zip")));
        assertTrue(Files.exists(home.resolve("jdk-13.0.2/bin/java")));
    }

    /**
     * Runs the launcher until it shows its error dialog, and checks that it started no client.
     */
    private void runLauncherToErrorDialog() throws Exception {
        Process launcher = startLauncher();
        try {
            // xwininfo prints window names in double quotes, so the quoted form matches a window
            // whose name is exactly Error.
            assertTrue(waitUntil(() -> windowNames().contains("\"Error\"")), "the error dialog is shown");
            // A launcher that is still alive shows it is waiting on the dialog rather than
            // exiting.
            assertTrue(launcher.isAlive(), "the launcher waits on its dialog");
            assertFalse(Files.exists(clientRan), "no client is started");
        } finally {
            // The launcher is killed even when an assertion fails; waitFor lets it end before the
            // server stops and the temp folder is removed.
            launcher.destroyForcibly().waitFor();
        }
    }

    /**
     * The names of the display's windows, as xwininfo lists them.
     */
    private static String windowNames() {
        try {
            Process xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
            return new String(xwininfo.getInputStream().readAllBytes());
        } catch (Exception exception) {
            // Returning the exception text instead of throwing lets waitUntil keep polling, so a
            // missing xwininfo or display ends in a timed-out assertion.
            return exception.toString();
        }
    }
}
