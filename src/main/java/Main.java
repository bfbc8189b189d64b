/*
 * Shows a borderless splash window with a logo and a progress bar, then on a SwingWorker thread
 * fetches a cache archive, a Java archive and a client jar into Config.HOME_PATH before starting
 * the client in a new process. The cache and Java steps download only when their local archive is
 * missing, and then unpack it through unZip. The client step downloads again unless the local
 * file's MD5 matches that of the remote file. All three downloads share the readBytes counter,
 * which drives the progress bar through queued event-thread updates. done() calls launch only
 * after the background work finishes, and every path ends the program with System.exit.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import main.java.Config;

import org.apache.commons.codec.digest.DigestUtils;

public class Main {

    private JFrame frame;
    private JProgressBar progress;
    /**
     * Running byte count of the current download, read by progress updates queued on the event
     * thread; checkJava and updateClient set it to zero at their start.
     */
    private long readBytes;

    /**
     * The ProgressBar keys are put into UIManager before createProgressBar runs, so the bar's UI
     * picks up these colours when it is created.
     */
    public Main() throws Exception {
        // Customize the progress bar appearance
        UIManager.put("ProgressBar.selectionBackground", Config.FOREGROUND);
        UIManager.put("ProgressBar.selectionForeground", Config.BACKGROUND);
        UIManager.put("ProgressBar.foreground", Config.FOREGROUND);
        UIManager.put("ProgressBar.background", Config.BACKGROUND);

        // Set up the main frame
        frame = new JFrame(Config.NAME);
        setIconImage(frame);

        // Create the progress bar
        progress = createProgressBar();

        // Create and add the logo label
        JLabel label = createLogoLabel();
        frame.getContentPane().add(label, BorderLayout.NORTH);

        frame.add(progress, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(Config.LOGO_WIDTH, Config.LOGO_HEIGHT);
        frame.setLocationRelativeTo(null);
        // setUndecorated must run before pack and setVisible make the frame displayable, or Swing
        // throws IllegalComponentStateException; the see-through background set next also needs an
        // undecorated frame.
        frame.setUndecorated(true);

        // Set the background to be transparent
        frame.setBackground(new Color(0, 0, 0, 0));
        // pack recomputes the frame size from the logo icon and the bar's preferred 400x30,
        // replacing the setSize call above.
        frame.pack();
        frame.setVisible(true);

        // Start loading resources in the background
        loadResourcesInBackground();
    }

    private void setIconImage(JFrame frame) {
        try {
            // If the resource is missing, requireNonNull throws, and the catch below only prints
            // it, so a missing icon does not stop startup; ImageIO.read can also return null when
            // no reader fits, hence the check.
            BufferedImage bi = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream("main/resources/icon.jpg")));
            if (bi != null) {
                frame.setIconImage(bi);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private JProgressBar createProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setForeground(Config.FOREGROUND);
        progressBar.setBackground(Config.BACKGROUND);
        progressBar.setStringPainted(true);
        progressBar.setString("Initializing...");
        progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        progressBar.setPreferredSize(new Dimension(400, 30));
        return progressBar;
    }

    private JLabel createLogoLabel() {
        // Unlike the icon, a missing logo makes requireNonNull throw out of the constructor and
        // out of main.
        ImageIcon icon = new ImageIcon(Objects.requireNonNull(Main.class.getResource("main/resources/logo.jpg")));
        JLabel label = new JLabel(icon);
        label.setBackground(new Color(0, 0, 0, 0)); // Set background to transparent
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20)); // Adjust padding
        return label;
    }

    private void loadResourcesInBackground() {
        SwingWorker<Void, Integer> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Steps run in a fixed order of cache, then Java, then client, with a 500 ms pause
                // between them.
                progress.setString("Checking updates...");
                checkCache();
                Thread.sleep(500);
                progress.setString("Checking Java environment...");
                checkJava();
                Thread.sleep(500);
                progress.setString("Updating client...");
                File file = updateClient();
                // updateClient returns null only after all ten download attempts fail; the user
                // then gets an error dialog and the process exits with status 1.
                if (file == null) {
                    JOptionPane.showMessageDialog(frame, "An error has occurred while downloading " + Config.NAME, "Error", JOptionPane
                            .ERROR_MESSAGE);
                    System.exit(1);
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // This is the same path that updateClient writes to.
                    launch(new File(Config.HOME_PATH + Config.FILE_NAME));
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(frame, "An error has occurred while downloading " + Config.NAME, "Error", JOptionPane
                            .ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        };
        worker.execute();
    }

    /**
     * Any failure while downloading or unpacking is printed and the archive deleted but not
     * rethrown, so loading goes on to the client step, and the next run tries again because the
     * file is gone.
     */
    private void checkJava() throws Exception {
        readBytes = 0L;

        File file = new File(Config.HOME_PATH + Config.JAVA_FILE_NAME);
        URLConnection connection = new URL(Config.JDK11_URL).openConnection();
        connection.setUseCaches(false);
        long contentLength = connection.getContentLength();
        // The bar's maximum is the download size in bytes and its value is readBytes, so for
        // example 256000 of 1024000 bytes shows "25.00%" with the bar a quarter full.
        progress.setMaximum((int) contentLength);
        // The connection is opened and its length read even when the archive already exists; the
        // file being present is the only check, and its contents are not verified.
        if (file.exists()) {
            return;
        }
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file), 256000)) {
                byte[] data = new byte[256000];
                int length;
                // read returns -1 only at end of stream, which ends the loop; each chunk is at
                // most 256000 bytes.
                while ((length = in.read(data, 0, 256000)) >= 0) {
                    readBytes += length;
                    // The lambda reads the readBytes field when it runs on the event thread, not
                    // when it is queued, so it shows the count at that moment.
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading JAVA - " + String.format("%.2f", (double) readBytes / contentLength * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, length);
                }
            }
            unZip("Java", file);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            file.delete();
        }
    }

    private void checkCache() throws Exception {
        File file = new File(Config.HOME_PATH + Config.CACHE_FILE_NAME);
        URLConnection connection = new URL(Config.CACHE_URL).openConnection();
        connection.setUseCaches(false);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        if (file.exists()) {
            return;
        }
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file), 256000)) {
                byte[] data = new byte[256000];
                int length;
                while ((length = in.read(data, 0, 256000)) >= 0) {
                    readBytes += length;
                    SwingUtilities.invokeLater(() -> {
                        progress.setString("Downloading CACHE - " + String.format("%.2f", (double) readBytes / contentLength * 100) + "%");
                        progress.setValue((int) readBytes);
                    });
                    bout.write(data, 0, length);
                }
            }
            // Passing "Cache" makes unZip place the entries under HOME_PATH/LIVE instead of
            // directly under HOME_PATH.
            unZip("Cache", file);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            file.delete();
            // Unlike checkJava, the failure is rethrown, so it reaches done() and ends the program
            // with an error dialog.
            throw throwable;
        }
    }

    private File updateClient() throws Exception {
        readBytes = 0L;
        progress.setValue(0);
        URLConnection connection = new URL(Config.CLIENT_URL).openConnection();
        connection.setUseCaches(false);
        File file = new File(Config.HOME_PATH + Config.FILE_NAME);
        long contentLength = connection.getContentLength();
        progress.setMaximum((int) contentLength);
        // Matching requires reading the whole remote file once just to hash it; on a match the
        // local jar is returned without downloading again.
        if (file.exists() && DigestUtils.md5Hex(Files.newInputStream(file.toPath())).equalsIgnoreCase(DigestUtils.md5Hex(new URL(Config.CLIENT_URL).openStream()))) {
            return file;
        }
        // The retry loop runs on its own single thread, and result.get() blocks the worker until
        // it returns; shutdown right after submit lets that thread end once the task completes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<File> task = () -> {
            // Up to ten attempts: the first reuses the connection opened above, later ones open a
            // new connection and reset readBytes, and each attempt truncates the file by opening a
            // new FileOutputStream.
            for (int attempt = 0; attempt < 10; attempt++) {
                try {
                    if (attempt != 0) {
                        readBytes = 0L;
                    }
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                    }
                    try (BufferedInputStream in = new BufferedInputStream((attempt == 0 ? connection : new URL(Config.CLIENT_URL)
                            .openConnection()).getInputStream());
                         BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file), 256000)) {
                        byte[] data = new byte[256000];
                        int length;
                        while ((length = in.read(data, 0, 256000)) >= 0) {
                            readBytes += length;
                            SwingUtilities.invokeLater(() -> {
                                progress.setString("Downloading client - " + String.format("%.2f", (double) readBytes / contentLength * 100) + "%");
                                progress.setValue((int) readBytes);
                            });
                            bout.write(data, 0, length);
                        }
                    }
                    // Returns as soon as one attempt reads its stream to the end without throwing.
                    return file;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return null;
        };

        Future<File> result = executor.submit(task);
        executor.shutdown();
        return result.get();
    }

    private void unZip(String type, File file) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Names are normalized before the check, so "a/../../x" becomes "../x" and is
                // skipped.
                if (Paths.get(zipEntry.getName()).normalize().startsWith("..")) {
                    // Skip entries that would escape the target directory
                    zis.closeEntry();
                    continue;
                }
                File newFile = type.equals("Cache") ? new File(Config.HOME_PATH + File.separator + "LIVE" + File.separator + zipEntry
                        .getName()) : new File(Config.HOME_PATH + File.separator + zipEntry.getName());

                // File entries get their parent directories created first, since an archive need
                // not list a directory entry before the files inside it.
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    newFile.getParentFile().mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile))) {
                        byte[] buffer = new byte[2048];

                        int length;
                        // Here read returns -1 at the end of the current entry, not the whole
                        // archive, and closeEntry then moves on to the next entry.
                        while ((length = zis.read(buffer)) >= 0) {
                            bos.write(buffer, 0, length);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    private void launch(File file) throws Exception {
        // Determine the correct path to the Java executable based on the OS
        String os = System.getProperty("os.name").toLowerCase();
        String javaLoc;

        // Any os.name containing "win" selects java.exe; every other system uses the plain java
        // binary in the same jdk-13.0.2/bin folder.
        if (os.contains("win")) {
            javaLoc = Config.HOME_PATH + File.separator + "jdk-13.0.2" + File.separator + "bin" + File.separator + "java.exe";
        } else {
            javaLoc = Config.HOME_PATH + File.separator + "jdk-13.0.2" + File.separator + "bin" + File.separator + "java";
        }

        // Ensure the Java executable exists and is executable
        File javaFile = new File(javaLoc);
        // Falls back to "java" looked up on the PATH when the bundled binary is absent or not
        // executable.
        if (!javaFile.exists() || !javaFile.canExecute()) {
            // Fallback to a default Java installation if the specific path is not valid
            javaLoc = "java";
        }

        // Prepare the command to launch the Java application
        ProcessBuilder pb = new ProcessBuilder(javaLoc, "-jar", "-Xms512M", "-Xmx1024M", file.getName());
        // The jar is passed by name only, so it resolves against this working directory, the jar's
        // own parent folder.
        pb.directory(file.getParentFile());

        try {
            pb.start();
        } catch (IOException e) {
            System.err.println("Failed to start Java process: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }

        // The launcher quits right after starting the client and does not wait for it to finish.
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        // Construction shows the window and starts the worker; the Swing event thread keeps the
        // JVM alive after main returns.
        new Main();
    }
}
