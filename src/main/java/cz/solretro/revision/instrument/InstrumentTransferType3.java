package cz.solretro.revision.instrument;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transmission type #3.
 * 
 * Abstract class for communication with instruments. 
 * 
 */
public abstract class InstrumentTransferType3 {

    /**
     * Page size is 256 bytes for all instruments.
     */
    public static final int PAGE_SIZE = 256;

    /**
     * Serial port used for communication.
     */
    private SerialPort port = null;
    /**
     * Output stream to instrument.
     */
    private OutputStream ostream = null;
    /**
     * Input stream from instrument.
     */
    private InputStream istream = null;

    /**
     * Computation table for CRC (PPP FCS-16, RFC 1662: reversed polynomial 0x8408).
     */
    private static final char[] crcTable = new char[256];

    static {
        for (int i = 0; i < 256; i++) {
            int v = i;
            for (int j = 0; j < 8; j++) {
                v = (v & 1) != 0 ? (v >> 1) ^ 0x8408 : v >> 1;
            }
            crcTable[i] = (char) v;
        }
    }

    /**
     * Retry count in case of transmission failure.
     */
    private static final int RETRY_COUNT = 10;

    /**
     * Length of short packet (without data) used for transfer.
     */
    private static final int SHORT_PACKET_LENGTH = 5;

    /**
     * Number of firmware blocks in loaded firmware.
     * 
     * @return block count
     */
    int getFirmwarePacketCount() {
        return firmwareMemory.memorySize / firmwareMemory.blockSize;
    }

    /**
     * Compute CRC for specified byte.
     * 
     * @param crc actual CRC value
     * @param b value to use
     * @return new CRC
     */
    private char computeCrc(char crc, byte b) {

        return (char) ((crc >> 8) & 0xff ^ crcTable[(crc ^ b) & 0xff]);
    }

    /**
     * Compute CRC for specified packet and additional CRC.
     * 
     * @param num 2B added to CRC first 
     * @param packet packet for CRC computation
     * @return CRC value
     */
    private char computeCrc(int num, byte[] packet) {

        char crc = 0xffff;

        // crc computation from num
        crc = computeCrc(crc, (byte) (num & 0xff));
        crc = computeCrc(crc, (byte) ((num >> 8) & 0xff));

        for (int i = 0; i < packet.length; i++) {
            crc = (char) ((crc >> 8) & 0xff ^ crcTable[(crc ^ packet[i]) & 0xff]);
        }

        return crc;
    }

    /**
     * Compute CRC for specified packet.
     * 
     * @param packet packet for CRC computation
     * @param count number of bytes used in packet
     * @return computed CRC value
     */
    private char computeCrc(byte[] packet, int count) {

        char crc = 0xffff;

        for (int i = 0; i < count; i++) {
            crc = (char) ((crc >> 8) & 0xff ^ crcTable[(crc ^ packet[i]) & 0xff]);
        }

        return crc;
    }

    /**
     * Compute CRC for specified packet.
     * 
     * @param packet packet to compute
     * @return computed CRC value
     */
    private char computeCrc(byte[] packet) {
        return computeCrc(packet, packet.length);
    }
    /**
     * Buffer for short packet (without data) used for transfer.
     */
    private byte[] shortPacket = new byte[SHORT_PACKET_LENGTH];
    /**
     * Length of long packet (with data) used for transfer.
     */
    private static final int LONG_PACKET_LENGTH = (PAGE_SIZE + SHORT_PACKET_LENGTH);
    /**
     * Buffer for long packet (with data) used for transfer.
     */
    private byte[] longPacket = new byte[LONG_PACKET_LENGTH];

    /**
     * Command identifier: Get identification.
     */
    private static final byte COMMAND_IDENTITY = (byte) 0xAA;
    /**
     * Command identifier: Read data.
     */
    private static final byte COMMAND_READ_DATA = (byte) 0xAB;
    /**
     * Command identifier: Write data.
     */
    private static final byte COMMAND_WRITE_DATA = (byte) 0xAC;
    /**
     * Command identifier: Remote control.
     */
    private static final byte COMMAND_REMOTE_CONTROL = (byte) 0xAE;


    /**
     * Response identifier: Identification.
     */
    private static final byte RESPONSE_IDENTITY = (byte) 0xAA;
    /**
     * Response identifier: Data read.
     */
    private static final byte RESPONSE_READ_DATA = (byte) 0xAB;
    /**
     * Response identifier: Data written.
     */
    private static final byte RESPONSE_WRITE_DATA = (byte) 0xAC;
    /**
     * Response identifier: Wrong packet identifier.
     */
    private static final byte RESPONSE_WRONG = (byte) 0xAD;
    /**
     * Response identifier: Remote control.
     */
    private static final byte RESPONSE_REMOTE_CONTROL = (byte) 0xAE;

    /**
     * Escape character for packet transfer.
     */
    private static final byte ESC_CHAR = (byte) 0x1b;
    /**
     * Character used for escaping.
     */
    private static final byte ESC_XOR = (byte) 0x20;

    /**
     * CRC for CRC-protected packet without errors.
     */
    private static final int CRC_OK = 0xf0b8;

    /**
     * Receive identified packet from instrument.
     * 
     * @param packet packet buffer
     * @throws IOException transmission failed
     */
    private void receivePacket(byte[] packet) throws IOException {

        // Each byte is read separately - to provide escaping.
        for (int cnt = 0; cnt < packet.length; cnt++) {
            int ret = istream.read();
            if (ret == -1) {
                throw new IOException();
            }
            byte b = (byte) ret;

            if (b == RESPONSE_WRONG) {
                throw new IOException();
            }

            if (b == ESC_CHAR) {
                ret = istream.read();
                if (ret == -1) {
                    throw new IOException();
                }
                b = (byte) (ret ^ ESC_XOR);
            }

            packet[cnt] = b;
        }
    }

    /**
     * Send identified packet to instrument.
     * 
     * @param packet packet buffer
     * @throws IOException transmission failed
     */
    private void sendPacket(byte[] packet) throws IOException {

        // Preparation for CRC computation.
        char crc = computeCrc(packet, packet.length - 2);

        // Computed CRC with inversed value.
        crc ^= 0xffff;
        packet[packet.length - 2] = (byte) (crc & 0xff);
        packet[packet.length - 1] = (byte) (crc >> 8);

        // The first byte is used as packet identifier. It is not escaped.
        ostream.write(packet[0]);

        // All other bytes in packet.
        for (int cnt = 1; cnt < packet.length; cnt++) {

            byte b = packet[cnt];

            if ((b >= COMMAND_IDENTITY && b <= COMMAND_REMOTE_CONTROL)
                    || (b == ESC_CHAR)) {

                // Byte to escape.
                ostream.write(ESC_CHAR);
                // Escaped byte.
                b ^= ESC_XOR;
            }

            ostream.write(b);
        }

        ostream.flush();
    }

    /**
     * Find identification of connected instrument
     * 
     * @return instrument type
     * @throws IOException transmission failed
     */
    private char readIdentity() throws IOException {

        // Few retries.
        for (int cnt = 0; cnt < RETRY_COUNT; cnt++) {

            shortPacket[0] = COMMAND_IDENTITY;

            ostream.write(shortPacket, 0, 1);
            ostream.flush();

            try {
                receivePacket(shortPacket);

                // Check CRC and packet identifier.
                if (computeCrc(shortPacket) == CRC_OK && shortPacket[0] == RESPONSE_IDENTITY) {
                    return (char) ((shortPacket[1] & 0xFF) + ((shortPacket[2] & 0xFF) << 8));
                }
            } catch (IOException ex) {

                // Next retry.
                continue;
            }
        }

        return 0;
    }

    /**
     * Read data from instrument.
     * 
     * @param packetNum number of data packet
     * @param data buffer for data
     * @throws IOException transmission failed
     */
    public void readData(char packetNum, byte[] data) throws IOException {

        // Few retries.
        for (int cnt = 0; cnt < RETRY_COUNT; cnt++) {

            shortPacket[0] = COMMAND_READ_DATA;
            shortPacket[1] = (byte) packetNum;
            shortPacket[2] = (byte) (packetNum >> 8);

            sendPacket(shortPacket);

            try {
                receivePacket(longPacket);

                // Check CRC and packet identifier.
                if (computeCrc(longPacket) == CRC_OK && longPacket[0] == RESPONSE_READ_DATA) {
                    
                    int num1 = (longPacket[1] & 0xff) | ((longPacket[2] & 0xff) << 8);
                    if(packetNum != num1) {
                        while(istream.read() != -1);
                        throw new IOException();
                    }
                    System.arraycopy(longPacket, 3, data, 0, PAGE_SIZE );
                    return;
                }
            } catch (IOException ex) {
            }
        }

        throw new IOException();
    }

    /**
     * Write packet of data to instrument.
     * 
     * @param packetNum number of data packet
     * @param data data to be written
     * @throws IOException transmission failed
     */
    public void writeData(char packetNum, byte[] data) throws IOException {

        // Few retries.
        for (int cnt = 0; cnt < RETRY_COUNT; cnt++) {

            longPacket[0] = COMMAND_WRITE_DATA;
            longPacket[1] = (byte) packetNum;
            longPacket[2] = (byte) (packetNum >> 8);

            System.arraycopy(data, 0, longPacket, 3, PAGE_SIZE);

            sendPacket(longPacket);

            try {
                int response = istream.read();
                if (response != -1 && (byte) response == RESPONSE_WRITE_DATA) {
                    return;
                }
            } catch (IOException ex) {
            }
        }

        throw new IOException();
    }

    /**
     * Send code and check instrument response.
     * 
     * @param command command code
     * @return instrument response code
     * @throws IOException transmission failed
     */
    public char remoteControl(int command) throws IOException {

        // Few retries.
        for (int cnt = 0; cnt < RETRY_COUNT; cnt++) {

            shortPacket[0] = COMMAND_REMOTE_CONTROL;
            shortPacket[1] = (byte) command;
            shortPacket[2] = (byte) (command >> 8);

            sendPacket(shortPacket);

            try {
                receivePacket(shortPacket);

                // Check CRC and packet identifier.
                if (computeCrc(shortPacket) == CRC_OK && shortPacket[0] == RESPONSE_REMOTE_CONTROL) {
                    return (char) (((shortPacket[2] & 0xFF) << 8) + (shortPacket[1] & 0xFF));
                }
            } catch (IOException ex) {
            }
        }

        throw new IOException();
    }

    /**
     * One block of firmware memory.
     */
    private class FirmwareMemoryBlock {

        /**
         * Buffer with memory items.
         */
        private byte[] block;
        /**
         * CRC of block's memory.
         */
        private char crc;

        /**
         * Constructor for Firmware memory block.
         * 
         * @param block block of firmware memory
         * @param crc CRC of memory block
         */
        public FirmwareMemoryBlock(byte[] block, char crc) {
            this.block = block;
            this.crc = crc;
        }
    }

    /**
     * Dedicated memory for firmware.
     */
    private class FirmwareMemory {

        /**
         * Signature of loaded firmware data.
         */
        byte[] signature = new byte[8];
        /**
         * Block size for reprogramming.
         */
        int blockSize;
        /**
         * Size of firmware memory.
         */
        int memorySize;
        /**
         * Buffers for all packets of firmware.
         */
        private FirmwareMemoryBlock[] memory;

        /**
         * Read byte from firmware stream.
         * 
         * @param istream stream of firmware data
         * @return read value
         * @throws IOException read failed
         */
        private int readByte(InputStream istream) throws IOException {

            int ret = istream.read();
            if (ret == -1) {
                throw new IOException();
            }

            return ret & 0xff;
        }

        /**
         * Load firmware from stream to memory.
         * 
         * @param istream firmware stream
         * @throws IOException read faile or memory corrupted
         */
        public void load(InputStream istream) throws IOException {

            istream.read(signature);

            // Block size is in reversed bytes.
            blockSize = readByte(istream) + (readByte(istream) << 8);

            // Memory size is also in reversed bytes.
            memorySize = readByte(istream);
            memorySize += readByte(istream) << 8;
            memorySize += readByte(istream) << 16;
            memorySize += readByte(istream) << 24;

            int cnt = memorySize / blockSize;
            memory = new FirmwareMemoryBlock[cnt];

            for (int i = 0; i < cnt; i++) {

                byte[] buf = new byte[blockSize];
                int bytesRead = istream.read(buf);

                // Stream too short.
                if (bytesRead != blockSize) {
                    throw new IOException();
                }

                // CRC for memory check.
                char crc = (char) (readByte(istream) + (readByte(istream) << 8));

                memory[i] = new FirmwareMemoryBlock(buf, crc);
            }
        }
    }

    /**
     * Firmware loadet to memory.
     */
    private FirmwareMemory firmwareMemory;

    /**
     * Load firmware date to memory.
     * 
     * @param istream firmware stream
     * @throws IOException load failed
     */
    public void loadFirmware(InputStream istream) throws IOException {

        firmwareMemory = new FirmwareMemory();
        firmwareMemory.load(istream);
    }

    /**
     * Instrument inquiiry string for upgrade mode.
     */
    private static final byte[] POOL = new byte[]{};

    /**
     * Generic instrument poll for upgrade.
     * 
     * @throws IOException communication failure
     */
    public void firmwarePool() throws IOException {

        byte[] rdbuf = new byte[4];
        int ch;
        int timeoutCount = 0;

        // Enter to bootloader mode.
        ostream.write(POOL);
        ostream.flush();

        // Wait for instrument respond "boot" string.
        do {
            ch = istream.read();
            if (ch == -1) {
                timeoutCount++;

                // Too long wait.
                if (timeoutCount > RETRY_COUNT) {
                    throw new IOException("No upgrade response");
                }
            }

            rdbuf[3] = rdbuf[2];
            rdbuf[2] = rdbuf[1];
            rdbuf[1] = rdbuf[0];
            rdbuf[0] = (byte) (ch & 0xff);
        } while (rdbuf[3] != 'b' || rdbuf[2] != 'o' || rdbuf[1] != 'o' || rdbuf[0] != 't');
    }

    /**
     * Start of header character.
     */
    private static int SOH = 1;
    /**
     * Start of text character. Block transfer start.
     */
    private static int STX = 2;
    /**
     * Positive response character.
     */
    private static int ACK = 6;
    /**
     * Negative response character.
     */
    private static int NAK = 21;

    /**
     * Send firmware signature to instrument.
     * 
     * @throws IOException communication failure
     */
    public void sendSignature() throws IOException {

        for (int i = 0; i < RETRY_COUNT; i++) {

            // First clear all remaining characters.
            istream.skip(istream.available());

            ostream.write((byte) SOH);
            ostream.write(firmwareMemory.signature, 0, firmwareMemory.signature.length);

            ostream.flush();
            int resp = istream.read();

            if (resp == ACK) {
                return;
            }
        }

        throw new IOException();
    }

    /**
     * Send firmware memory packet to instrument.
     * 
     * @param num block identifier
     * @throws IOException communication failure
     */
    public void sendFirmwarePacket(int num) throws IOException {

        // Compute block CRC and inverse.
        char crc = computeCrc(num, firmwareMemory.memory[num].block);
        crc ^= 0xffff;

        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                char runningCrc = firmwareMemory.memory[num].crc;

                ostream.write(STX);
                ostream.write(num);
                ostream.write(num >> 8);
                ostream.write(firmwareMemory.memory[num].block);
                ostream.write(crc);
                ostream.write(crc >> 8);

                ostream.flush();

                int resp = istream.read();

                if (resp != ACK) {
                    continue;
                }

                // Check returned CRC.
                resp = istream.read();
                runningCrc = computeCrc(runningCrc, (byte) resp);

                resp = istream.read();
                runningCrc = computeCrc(runningCrc, (byte) resp);

                if (runningCrc != CRC_OK) {
                    continue;
                }

                return;
            } catch (IOException ex) {
            }
        }

        throw new IOException();
    }

    /**
     * Get instrument ID for this class.
     * 
     * @return instrument ID
     */
    protected abstract int getInstrumentIdNumber();

    /**
     * Open instrument device for connection.
     * 
     * @param portName name of serial port
     * @throws IOException communication eror
     */
    public void open(String portName) throws IOException {
        try {
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("revisoftdb", 1000);

            // Serial line parameters.
            port.setSerialPortParams(115200, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.enableReceiveTimeout(100);

            ostream = new BufferedOutputStream(port.getOutputStream());
            istream = port.getInputStream();

            if (readIdentity() != getInstrumentIdNumber()) {
                close();
                throw new IOException();
            }
        } catch (PortInUseException ex) {
            throw new IOException();
        } catch (NoSuchPortException ex) {
            throw new IOException();
        } catch (UnsupportedCommOperationException e) {
            port.close();
            throw new IOException();
        } catch (IOException e) {
            // A failed stream or identity request closes the port too.
            port.close();
            throw e;
        }
    }

    /**
     * Close communication with instrument.
     */
    public void close() {
        if (ostream == null) {
            return;
        }
        try {
            ostream.close();
            ostream = null;
        } catch (IOException e) {
        }
        port.close();
    }
}
