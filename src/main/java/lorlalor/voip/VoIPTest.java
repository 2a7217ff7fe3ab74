/*
 * Sends a paced stream of UDP packets to one client address and port on a thread the constructor
 * starts. run times each send from the start time, and sendPacket writes a 22-byte header, fills
 * the rest from the server's random buffer and returns where the next fill continues. doStop
 * clears the run flag, waits about a second, then stops the thread if it is still recorded.
 */
package lorlalor.voip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import myspeedserver.server.Boot;

/*
UDP packets will be sent from the MSS to the client.

Each packet will have the following elements:

2-byte type (TYPE_CONTSESSION)
8 byte session id
8 byte relative time (relative to the time the test begins, in ms)
4-byte packet number (zero-based)
0 or more additional bytes (filling the packet up to m_nBytesPerPacket)
*/
public class VoIPTest implements Runnable {    
    private static final short TYPE_CONTSESSION = 3;
    private static final int BYTESPERPACKET = 8;
    private static final int NUMSECONDS = 10;
    private static final int PACKETSPERSECOND = 75;
    private long m_lSessionID;
    /**
     * Only the initial capacity of the byte stream; longer packets still fit because the stream
     * grows.
     */
    private int m_packetSize = 50;
    private long m_lStart;
	private VoIPUploadServer m_server;
	private InetAddress m_ip;
	private int m_port;
	private int m_nBytesPerPacket = BYTESPERPACKET;
	private int m_nSeconds = NUMSECONDS;
	private int m_nPacketsPerSecond = PACKETSPERSECOND;
	private Thread m_thread;
    /**
     * Volatile so the sending thread sees doStop clearing it.
     */
    private volatile boolean m_bRun;

	public VoIPTest(VoIPUploadServer server, InetAddress ip, int port, long sessionid, int nBytesPerPacket, int nSeconds, int nPacketsPerSecond, int nMsBetweenPackets) {
		m_server = server;
		m_ip = ip;
		m_port = port;
		m_lSessionID = sessionid;
		m_nBytesPerPacket = nBytesPerPacket;
		m_nSeconds = nSeconds;
		m_nPacketsPerSecond = nPacketsPerSecond;
		startTest();
	}
	
	public void startTest() {
		// With no server, no thread starts and nothing is sent.
		if (m_server != null) {
		    m_bRun = true;
			m_thread = new Thread(this, "VoIPTest-" + m_ip + ":" + m_port);
			m_thread.start();
		}
	}
	
	/**
	 * Returns the random-buffer offset where the next packet's filler should begin.
	 */
	private int sendPacket(long nPacketCount, byte[] random, int pos) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(m_packetSize);
	    DataOutputStream dos = new DataOutputStream(baos);
	    int nLen = 0;

	    dos.writeShort(TYPE_CONTSESSION);
	    nLen += 2;
	    dos.writeLong(m_lSessionID);
	    nLen += 8;
	    dos.writeLong(System.currentTimeMillis() - m_lStart);
	    nLen += 8;
	    // The cast keeps the low 32 bits of the count.
	    dos.writeInt((int)nPacketCount);
	    nLen += 4;
	    
	    // The header is 22 bytes, so 50 bytes per packet leaves 28 bytes of filler; a size of 22
	    // or fewer sends just the header.
	    int nMore = m_nBytesPerPacket - nLen;
	    if (nMore > 0) {
	        byte[] b = new byte[nMore];
	        for (int i = 0; i < b.length; i++) b[i] = random[(pos+i) % random.length];
	        dos.write(b);
	        // With a 100000-byte buffer, pos 99990 plus 28 bytes wraps to 18.
	        pos = (pos + nMore) % random.length;
	    }

        sendPacket(baos);
        
	    return pos;
	}
	
	private void sendPacket(ByteArrayOutputStream baos) throws IOException {
        
	    byte[] b = baos.toByteArray();
        DatagramPacket packet = new DatagramPacket(b, b.length, m_ip, m_port);
        m_server.send(packet);
        baos.close();    
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
	    try {
    		final int TOTALPACKETS = m_nSeconds * m_nPacketsPerSecond;
    		int nNext = 0;
    		long nPacketCount = 1;
            m_lStart = System.currentTimeMillis();
    		while (nPacketCount <= TOTALPACKETS && m_bRun) {
                // Packet n is due at 1000*n/rate ms: at 75 per second, packet 1 is due at 13 ms
                // and packet 75 at 1000 ms. A rate of zero makes TOTALPACKETS zero, so the loop
                // never reaches this division.
                long lTargetTimeForThisPacket = (1000 * nPacketCount) / m_nPacketsPerSecond;
                // A late thread sends back-to-back until it catches up, because each packet is
                // compared only with its own due time.
                if (System.currentTimeMillis() - m_lStart >= lTargetTimeForThisPacket) {
                    // Numbers on the wire start at zero while the counter starts at one.
                    nNext = sendPacket(nPacketCount-1, m_server.getRandom(), nNext);
                    ++nPacketCount;
                }
                else {
                    try { Thread.sleep(1); } catch (Exception e) {}
                }
    		}
	    }
	    catch(Exception e) {
	        Boot.appLog("VoIPTest exception" + e.getMessage());
	    }
	    finally {
	        // Cleared so doStop can see that the thread has ended.
	        m_thread = null;
	    }
	}

    public void doStop() {
        m_bRun = false;
        long l = System.currentTimeMillis();
        Boot.appLog("VoIPTest doStop for " + m_ip + ":" + m_port);
        // Gives the loop time to see the cleared flag and leave on its own.
        while (System.currentTimeMillis() < l + 1000) {
            try { Thread.sleep(200); } catch (Exception e) {}
        }
        if (m_thread != null) {
            try { m_thread.stop(); } catch (Exception e) {}
        }
        m_thread = null;        
    }

}
