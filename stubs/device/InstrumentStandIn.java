import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stand-in for the instrument device (PU194, PU294 or PU298), not the instrument itself: it
 * answers on its standard input/output as the program's serial code expects, and runs behind
 * socat on the far end of a pseudo-terminal:
 *
 *   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java stubs/device/InstrumentStandIn.java PU298 pu298.img"
 *
 * Arguments: type (PU194, PU294, PU298), memory image file (reads come from it, writes go back
 * into it; a missing or empty file is created filled with 0xFF), then optionally "boot=SIZE"
 * (device waiting in its boot loader, flash blocks of SIZE bytes: firmware blocks are written
 * into the image file) and "badcrc=N" (the first answer with page N carries a wrong CRC).
 * It prints "ready" on its standard error when it listens.
 */
public class InstrumentStandIn {

    static final InputStream in = System.in;
    static final OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
    static RandomAccessFile image;
    static int badPage = -1;
    static int pending = -1;

    public static void main(String[] args) throws Exception {
        String type = args[0];
        image = new RandomAccessFile(args[1], "rw");
        if (image.length() == 0) {
            byte[] blank = new byte[type.equals("PU194") ? 8192 : type.equals("PU294") ? 0x40000 : 0x20000];
            Arrays.fill(blank, (byte) 0xFF);
            image.write(blank);
        }
        int boot = 0;
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("boot=")) {
                boot = Integer.parseInt(args[i].substring(5));
            } else if (args[i].startsWith("badcrc=")) {
                badPage = Integer.parseInt(args[i].substring(7));
            }
        }
        System.err.println("ready");
        if (type.equals("PU194")) {
            pu194();
        } else {
            type3(type.equals("PU294") ? 6 : 7, boot);
        }
    }

    /** Next byte from the host; ends the program when the host side is gone. */
    static int next() throws IOException {
        int b = in.read();
        if (b == -1) {
            System.exit(0);
        }
        return b;
    }

    static byte[] readImage(long addr, int len) throws IOException {
        byte[] data = new byte[len];
        Arrays.fill(data, (byte) 0xFF);
        if (addr < image.length()) {
            image.seek(addr);
            image.read(data, 0, (int) Math.min(len, image.length() - addr));
        }
        return data;
    }

    /** CRC-16/XMODEM step used by the PU194. */
    static int xmodem(int crc, int b) {
        crc ^= b << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** PPP FCS-16 step (RFC 1662) used by type 3 instruments. */
    static int fcs(int crc, int b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
        }
        return crc;
    }

    // ---------------- PU194: 0xAA identify, 0xA5 next page, 0x55 repeat ----------------

    static int crc194;

    static void put194(int b) throws IOException {
        if (b == 0x0B || b == 0x01) {
            out.write(0x0B);
            crc194 = xmodem(crc194, 0x0B);
            b ^= 0x80;
        }
        out.write(b);
        crc194 = xmodem(crc194, b);
    }

    static void page194(int page) throws IOException {
        byte[] data = page == 0xFFFF ? new byte[32] : readImage(page * 32L, 32);
        out.write(0x01);
        crc194 = 0;
        put194(page >> 8);
        put194(page & 0xFF);
        for (byte b : data) {
            put194(b & 0xFF);
        }
        int crc = crc194;
        if (page == badPage) {
            crc ^= 1;
            badPage = -1;
        }
        put194(crc >> 8);
        put194(crc & 0xFF);
        put194(0);
        out.flush();
    }

    static void pu194() throws Exception {
        int page = 0;
        int last = 0;
        while (true) {
            int cmd = next();
            if (cmd == 0xAA) {
                out.write("pu194 0\0".getBytes("US-ASCII"));
                out.flush();
                page = 0;
            } else if (cmd == 0xA5) {
                last = page < 256 ? page++ : 0xFFFF;
                page194(last);
            } else if (cmd == 0x55) {
                page194(last);
            }
        }
    }

    // ---------------- Type 3 (PU294, PU298): escaped packets with FCS-16 ----------------

    /** Sends command byte, payload and complemented FCS; bytes after the first are escaped. */
    static void send3(byte[] packet, boolean badCrc) throws IOException {
        int crc = 0xFFFF;
        for (byte b : packet) {
            crc = fcs(crc, b);
        }
        crc ^= badCrc ? 0xFFFE : 0xFFFF;
        byte[] all = Arrays.copyOf(packet, packet.length + 2);
        all[packet.length] = (byte) crc;
        all[packet.length + 1] = (byte) (crc >> 8);
        out.write(all[0]);
        for (int i = 1; i < all.length; i++) {
            int b = all[i] & 0xFF;
            if ((b >= 0xAA && b <= 0xAE) || b == 0x1B) {
                out.write(0x1B);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.flush();
    }

    /** Reads len unescaped bytes of a packet; null when a raw command byte starts a new one. */
    static byte[] receive3(int len) throws IOException {
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int b = next();
            if (b >= 0xAA && b <= 0xAE) {
                pending = b;
                return null;
            }
            if (b == 0x1B) {
                b = next() ^ 0x20;
            }
            data[i] = (byte) b;
        }
        return data;
    }

    static boolean fcsGood(int cmd, byte[] data) {
        int crc = fcs(0xFFFF, cmd);
        for (byte b : data) {
            crc = fcs(crc, b);
        }
        return crc == 0xF0B8;
    }

    static void type3(int id, int boot) throws Exception {
        while (true) {
            int cmd = pending != -1 ? pending : next();
            pending = -1;
            if (cmd == 0xAA) {
                send3(new byte[]{(byte) 0xAA, (byte) id, 0}, false);
                if (boot > 0) {
                    out.write("boot".getBytes("US-ASCII"));
                    out.flush();
                }
            } else if (cmd == 0xAB) {
                byte[] p = receive3(4);
                if (p == null) {
                    continue;
                }
                if (!fcsGood(cmd, p)) {
                    out.write(0xAD);
                    out.flush();
                    continue;
                }
                int page = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
                byte[] packet = new byte[259];
                packet[0] = (byte) 0xAB;
                packet[1] = p[0];
                packet[2] = p[1];
                System.arraycopy(readImage(page * 256L, 256), 0, packet, 3, 256);
                send3(packet, page == badPage);
                if (page == badPage) {
                    badPage = -1;
                }
            } else if (cmd == 0xAC) {
                byte[] p = receive3(260);
                if (p == null) {
                    continue;
                }
                if (!fcsGood(cmd, p)) {
                    out.write(0xAD);
                    out.flush();
                    continue;
                }
                image.seek(((p[0] & 0xFF) | (p[1] & 0xFF) << 8) * 256L);
                image.write(p, 2, 256);
                out.write(0xAC);
                out.flush();
            } else if (boot > 0 && cmd == 0x01) {
                // SOH + 8-byte firmware signature
                for (int i = 0; i < 8; i++) {
                    next();
                }
                out.write(0x06);
                out.flush();
            } else if (boot > 0 && cmd == 0x02) {
                firmwareBlock(boot);
            }
        }
    }

    /**
     * STX, block number (2 bytes), block, complemented FCS (2 bytes) -> ACK and the complemented
     * FCS of the block (low, high), which the host folds into the block's CRC from the firmware
     * file; NAK when the FCS is wrong.
     */
    static void firmwareBlock(int blockSize) throws IOException {
        byte[] buf = new byte[blockSize + 4];
        int crc = 0xFFFF;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) next();
            crc = fcs(crc, buf[i]);
        }
        if (crc != 0xF0B8) {
            out.write(0x15);
            out.flush();
            return;
        }
        image.seek(((buf[0] & 0xFF) | (buf[1] & 0xFF) << 8) * (long) blockSize);
        image.write(buf, 2, blockSize);
        int dataCrc = 0xFFFF;
        for (int i = 2; i < blockSize + 2; i++) {
            dataCrc = fcs(dataCrc, buf[i]);
        }
        dataCrc ^= 0xFFFF;
        out.write(0x06);
        out.write(dataCrc & 0xFF);
        out.write(dataCrc >> 8);
        out.flush();
    }
}
