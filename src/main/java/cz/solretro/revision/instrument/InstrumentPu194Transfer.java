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
 * Trida pro komunikaci s PU194
 * 
 */
class InstrumentPu194Transfer {
    // pocet opakovani pri chybe komunikace
    private static final int RETRY_COUNT = 20;
    
    static final int PAGE_SIZE = 32;
    
    private SerialPort port = null;
    private OutputStream ostream = null;
    private InputStream istream = null;
    
    private byte[] receiveBuffer = new byte[50];
    private int receivedCrc;
    
    private void readIdentityPacket() throws IOException {
        StringBuilder builder = new StringBuilder();
        
        for (int cnt =0; cnt < PAGE_SIZE; cnt++) {
            int chr = istream.read();
            if (chr == -1)
                throw new IOException();
            
            if (chr == 0)
                break;
            
            builder.append((char)chr);
        }
        
        // The instrument must answer with exactly "pu194 0", terminated by zero or by reaching 32
        // characters.
        if (!"pu194 0".equals(builder.toString()))
            throw new IOException();
    }
    
    /**
     * Kontroluje pritomnost instrumentu, cte identifikacni packet
     * @throws IOException 
     */
    private boolean checkInstrument() throws IOException {
        // Sends 0xAA up to 20 times; every failed read, including the 200 ms receive timeout, is
        // swallowed until the last try.
        for (int cnt =0; cnt < RETRY_COUNT; cnt++) {
            ostream.write(0xAA);
            ostream.flush();

            try {
                readIdentityPacket();
                return true;
            } catch (IOException ex) {

            }
        }

        return false;
    }

    /**
     * Zavre spojeni s instrumentem
     */
    void close() {
        if (ostream == null)
            return;
        try {
            ostream.close();
            ostream = null;
        } catch (IOException ex) {
        }
        
        port.close();
    }
    
    /**
     * Otevre spojeni s instrumentem, cte ident packet
     */
    void open(String portName) throws IOException {
        try {
            // Waits up to 1000 ms for the port owner to release it.
            port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("revisoftdb", 1000);
            // open successful, connect to instrument
            port.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            port.enableReceiveTimeout(200);
            
            ostream = new BufferedOutputStream(port.getOutputStream());
            istream = port.getInputStream();
            
            if (!checkInstrument()) {
                close();
                throw new IOException();
            }
        } catch (PortInUseException ex) {
            throw new IOException();
        } catch (NoSuchPortException ex) {
            throw new IOException();
        } catch (UnsupportedCommOperationException ex) {
            port.close();
            throw new IOException();
        } catch (IOException ex) {
            // A failed stream or instrument check closes the port too.
            port.close();
            throw ex;
        }
    }
    
    
    
    /**
     * Nastavuje CRC podle aktualniho bytu
     * @param chr 
     */
    private void computeByteCrc(int chr) {
        // CRC-16 with polynomial 0x1021, most significant bit first, starting from 0 per packet.
        receivedCrc ^= ((chr & 0xFF) << 8);
        
        for (int i=0; i<8; i++) {
            if ((receivedCrc & 0x8000) == 0x8000)
            {
                receivedCrc = (receivedCrc <<  1) ^  0x1021;
            }
            else
            {
                receivedCrc <<= 1;
            }
        }

        receivedCrc &= 0xffff;
    }
    
    /**
     * Precte byte ze serioveho portu, zapocita ho do CRC a zpracuje escape znak 0x0b
     * @return
     * @throws IOException 
     */
    private int serialReadByte() throws IOException {
        int chr = istream.read();
        
        if (chr==-1)
            throw new IOException();
        
        computeByteCrc(chr);
        
        // 0x0b escapes the next byte, which is XORed with 0x80; both raw bytes enter the CRC, so
        // the CRC covers the line bytes, not the decoded ones.
        if (chr==0x0b) {
            chr = istream.read();
                
            if (chr==-1)
                throw new IOException();
            
            computeByteCrc(chr);
            chr = chr ^ 0x80;
        }
        
        return chr;
    }
    
    /**
     * Precte paket dat, nejdrive ceka na startovaci znak
     * @return cislo strany nebo TRANSFER_DONE
     * @throws IOException 
     */
    private int receivePacket(byte []packet) throws IOException {
        int chr;
        
        // Bytes before the start byte 1 are discarded; only end of stream aborts the wait.
        do {
            chr = istream.read();
            
            if (chr==-1)
                throw new IOException();
        } while (chr!=1);
        
        // zacal startpacket
        int crc=-1;
        receivedCrc = 0;
        // A packet is 37 decoded bytes: 2-byte big-endian page number, 32 data bytes, then the CRC
        // at 34 and 35.
        for (int cnt=0; cnt<37; cnt++) {
            chr = serialReadByte();
            
            // The CRC is captured after the 34 bytes of page number and data, before the CRC bytes
            // themselves enter it.
            if (cnt == 33)
                crc = receivedCrc & 0xffff;
            
            packet[cnt] = (byte)(chr & 0xff);
        }
        
        int pcrc = (packet[35] & 0xff) + ((packet[34] & 0xff)<<8);
        
        if (crc!=pcrc)
            throw new IOException();
        
        int addr =  (packet[1] & 0xff) + ((packet[0]<<8) & 0xff00);
        
        // Page number 0xffff marks the end of the transfer.
        if (addr == 0xffff)
            return InstrumentAbstract.TRANSFER_DONE;
        else
            return addr;
    }
    
    
    /**
     * Vyzada a precte jednu stranku dat, pri chybe ji zada znovu
     */
    int readData(byte []data) throws IOException {
        // 0xA5 requests the next page once; a retry after an error is requested with 0x55 instead.
        ostream.write(0xA5);
        ostream.flush();

        for (int cnt =0; cnt<RETRY_COUNT; cnt++) {
            try {
               int packetNum = receivePacket(receiveBuffer);
               System.arraycopy(receiveBuffer, 2, data, 0, PAGE_SIZE);
               return packetNum;
            } catch (IOException ex) {
                // pokud packet neprisel nebo byl poskozen, posli znak k jeho opakovani
                ostream.write(0x55);
                ostream.flush();
                // Pending input is dropped so the repeated packet is not mixed with leftovers from
                // the damaged one.
                istream.skip(istream.available());
            }
        }

        // pokud neni mozne packet nacist, vyhod vyjimku
        throw new IOException();
    }
    
    
}
