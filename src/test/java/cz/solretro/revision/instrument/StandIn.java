package cz.solretro.revision.instrument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Starts the device stand-in (stubs/device/InstrumentStandIn.java) behind socat on a pty link, and
 * small helpers the instrument tests share: memory images, finding shown Swing components and
 * files left open.
 */
public class StandIn implements AutoCloseable {

    private final Process process;

    public StandIn(String port, String type, File image, String... options) throws IOException {
        String cmd = System.getProperty("java.home") + "/bin/java stubs/device/InstrumentStandIn.java "
                + type + " " + image.getAbsolutePath() + " " + String.join(" ", options);
        // socat makes a raw, non-echoing pty linked at the port name and runs the device program
        // on its other side; stdout is discarded.
        process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "EXEC:" + cmd.trim())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // Blocks until the device prints "ready" on stderr; end of stream means it exited before
        // that.
        for (String line; !"ready".equals(line = err.readLine());) {
            if (line == null) {
                throw new IOException("stand-in did not start");
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor lets the next device on the same port start only after this one has ended.
        process.destroy();
        process.waitFor();
    }

    /** Image of size bytes of 0xFF with the given bytes at addr. */
    public static void image(File file, int size, int addr, int... bytes) throws IOException {
        byte[] memory = new byte[size];
        Arrays.fill(memory, (byte) 0xFF);
        for (int i = 0; i < bytes.length; i++) {
            // addr plus the number of bytes must not exceed size, or the array index fails.
            memory[addr + i] = (byte) bytes[i];
        }
        Files.write(file.toPath(), memory);
    }

    /** Whether this process holds the file open (Linux: a link in /proc/self/fd names it). */
    public static boolean isOpen(File file) throws IOException {
        // Only works where /proc/self/fd exists; the listing itself holds one of these
        // descriptors.
        try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
            for (java.nio.file.Path fd : fds) {
                try {
                    // Compared with the absolute path, so a relative File matches too.
                    if (Files.readSymbolicLink(fd).equals(file.getAbsoluteFile().toPath())) {
                        return true;
                    }
                } catch (IOException gone) {
                }
            }
        }
        return false;
    }

    /** Records of 8 bytes (padded with 0xFF) one after another. */
    public static int[] records(int[]... records) {
        int[] bytes = new int[records.length * 8];
        // Short records are padded: {1, 3, 145, 0} becomes 1, 3, 145, 0 and four 0xFF.
        Arrays.fill(bytes, 0xFF);
        for (int i = 0; i < records.length; i++) {
            System.arraycopy(records[i], 0, bytes, i * 8, records[i].length);
        }
        return bytes;
    }

    /** Waits (up to 30 s) for a showing component of the class in any window. */
    public static <T extends Component> T find(Class<T> cls) throws Exception {
        // 300 tries of 100 ms; windows not showing are skipped.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                T c = w.isShowing() ? find(w, cls) : null;
                if (c != null) {
                    return c;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    public static <T extends Component> T find(Component c, Class<T> cls) {
        // Depth first; the component itself counts, and the first match in component order wins.
        if (cls.isInstance(c)) {
            return cls.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The button with the text inside the component, or null. */
    public static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the text inside the component, later on the event thread. */
    public static void click(Component c, String text) {
        // The button is looked up now on the calling thread; if none has the text, this throws
        // NullPointerException at once.
        SwingUtilities.invokeLater(button(c, text)::doClick);
    }
}
