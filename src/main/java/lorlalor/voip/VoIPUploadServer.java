/*
 * Listens on a UDP port on its own thread and answers test requests. An accepted request gets an
 * acknowledgement and a VoIPTest that streams packets back through this object's socket, filled
 * from its random buffer. Any other datagram gets a short RTT-type reply. run builds the buffer,
 * binds from settings and handles datagrams one at a time, while reconfigure, start and stop keep
 * the listener in line with the upload setting and bound address.
 */
package lorlalor.voip;

import com.visualware.util.U;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class VoIPUploadServer implements Runnable {

    /**
     * Receive buffer size; receive discards any bytes of a longer datagram past this length.
     */
    private final static int MAXBYTES = 8000;
    // largest payload a single UDP datagram can carry
    private final static int MAXDATAGRAMBYTES = 65507;
    private final static short TYPE_RTT = 6;
    private DatagramSocket m_server;
    private boolean m_bRunning;
    private Thread m_thread;
    /**
     * Holds "any/all" when no server address is set; reconfigure compares it with the current
     * setting.
     */
    private String m_bindip;
    private int m_bindport;
    private VoIPServer m_voipServer;
    private byte[] m_random;

    public VoIPUploadServer(VoIPServer voipServer) {
        m_voipServer = voipServer;
    }
    
    public void send(DatagramPacket packet) throws IOException {
        m_server.send(packet);
    }
    
    /**
     * Starts or stops the listener when the upload flag disagrees with the running state;
     * otherwise a running listener is restarted if its bound port or address no longer matches
     * settings.
     */
    public void reconfigure() {
        int port = VoIPINI.getVoIPUploadServerPort();
        String ip = INI.getServerAddress();
        ip = ip == null ? "any/all" : ip;
        boolean bDoUpload = VoIPINI.isVoIPServerDoUpload();
        boolean bDidAction = false;
        if (isRunning() != bDoUpload) {
            if (bDoUpload) {
                start();
                bDidAction = true;
            }
            else
                stop();
        }
        if (bDidAction == false && isRunning() == true) {
            if (m_bindport != port || m_bindip.equals(ip) == false) {
                stop();
                start();
            }
        }
    }
    
    public void start() {
        synchronized(this) {
            if (VoIPINI.isVoIPServerDoUpload()) {
                stop();
                m_thread = new Thread(this, "MVSS-VoIPServer");
                m_thread.start();
            }
        }
    }
    
    public void stop() {
        synchronized(this) {
            // waited for until it has ended, as it clears m_thread as it ends
            Thread thread = m_thread;
            if (thread != null) {
                try {m_server.close();} catch (Exception e) {}
                m_server = null;
            }
            U.wait(thread, 500);
            if (thread != null) {
                // Thread.stop raises ThreadDeath in run, and run's handler leaves that unlogged.
                try {thread.stop();} catch (Exception e) {}
                U.wait(thread, 500);
            }
            // Also set in run's finally; setting it here makes the state read stopped as soon as
            // stop returns.
            setRunning(false);
        }
    }

    private void setRunning(boolean b) {
        m_bRunning = b;
        Boot.updateServerStatus();
    }

    public boolean isRunning() {
        return m_bRunning;
    }

    public int getBindPort() {
        return m_bindport;
    }

    private static byte[] getRandom(int size) {
        byte[] b = new byte[size];
        // Each byte comes from Math.random scaled to 0-255; the cast maps 128-255 to negative byte
        // values.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (Math.random() * 256);
        return b;
    }
    
    public byte[] getRandom() {
        return m_random;
    }
    
    private void doPacket(DatagramPacket packet) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(packet.getData()));
            // The request is 26 big-endian bytes: type, session id, then four ints for bytes per
            // packet, seconds, packets per second and ms between packets.
            short type = dis.readShort();
            long nSessionID = dis.readLong();
            int nBytesPerPacket = dis.readInt();
            int nSeconds = dis.readInt();
            int nPacketsPerSecond = dis.readInt();
            int nMsBetweenPackets = dis.readInt();
            // 4097 requests a test; it is acknowledged with 4098
            if (type == 4097 &&
                m_voipServer.getSession(nSessionID) != null && // session is valid
                nSeconds >= 0 && nPacketsPerSecond >= 0 &&
                (nSeconds * nPacketsPerSecond) <= 1000000 && // client is asking for reasonable testing
                nBytesPerPacket <= MAXDATAGRAMBYTES && // packet size fits in a datagram
                nPacketsPerSecond <= Math.min(50000, (5 * VoIPINI.getVoIPMaxPPS()))) {
                // Reached only for a known session asking, for example, 10 seconds at 75 per
                // second (750 packets, under the cap) at a rate no higher than the smaller of
                // 50000 and five times the configured maximum; the acknowledgement is 10 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(4098);
                dos.writeLong(nSessionID);
                byte[] b = baos.toByteArray();
                DatagramPacket p = new DatagramPacket(b, b.length, packet.getAddress(), packet.getPort());
                send(p);
                new VoIPTest(this, packet.getAddress(), packet.getPort(), nSessionID, nBytesPerPacket, nSeconds, nPacketsPerSecond, nMsBetweenPackets);
            }
            else {
                // Any other type, unknown session or out-of-range request gets an RTT-type reply
                // carrying zero.
                doSendRtt(packet.getAddress(), packet.getPort(), (short)0);
                // The 20 ms pause holds the receive loop to about 50 such replies per second.
                try { Thread.sleep(20); } catch (Exception e) {}
            }
        }
        catch (IOException ioe) {
            Boot.appLog("VoIPUploadServer.doPacket exception " + ioe.getMessage());
        }
        finally {
            try {
                dis.close();
            }
            catch (Exception e) {}
        }
    }
    
    /**
     * The reply is 4 bytes, type 6 then the value, and a failed send is ignored.
     */
    private void doSendRtt(InetAddress ip, int port, short nRTT) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeShort(TYPE_RTT);
        dos.writeShort(nRTT);

        byte[] b = baos.toByteArray();
        baos.close();
        
        DatagramPacket packet = new DatagramPacket(b, b.length, ip, port);
        try {
            m_server.send(packet);
        }
        catch (IOException e) {}
    }
    
    public void run() {
        setRunning(true);
        try {
            m_random = getRandom(100000);

            m_bindport = VoIPINI.getVoIPUploadServerPort();
            m_bindip = INI.getServerAddress();
            m_bindip = m_bindip == null ? "any/all" : m_bindip;

            Boot.appLog("VoIP Upload Server started (ip=" + 
                        m_bindip + ", port=" + m_bindport + ")");
            
            // With "any/all" the socket binds the port on all local addresses; otherwise only on
            // the named address.
            if ("any/all".equals(m_bindip))
                m_server = new DatagramSocket(m_bindport);
            else
                m_server = new DatagramSocket(m_bindport, InetAddress.getByName(m_bindip));

            while (m_thread != null) {
                // A fresh zeroed buffer per datagram means fields past the end of a short request
                // read as zero, not as bytes from an earlier one.
                DatagramPacket packet = new DatagramPacket(new byte[MAXBYTES], MAXBYTES);
                try {
                    m_server.receive(packet);
                    doPacket(packet);
                }
                catch (Exception e) {}
            }
        }
        catch (Throwable t) {
            // ThreadDeath comes from stop and is not logged.
            if (!(t instanceof ThreadDeath))
                Boot.appLog(" VOIPUPLOADSERVER ERROR: " + t);
        }
        finally {
            setRunning(false);
            m_thread = null;
            Boot.appLog("VoIP Upload Server stopped");
        }
    }
}
