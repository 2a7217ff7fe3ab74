/*
 * Handles a single datagram of a binary VoIP test protocol, and the constructor parses it at once.
 * The first big-endian short selects the action. A new-session request registers a VoIPSession
 * with the server and is acknowledged. A continue message records one packet index against a known
 * session. A results request returns one page of that session's report. Packets of 10 bytes or
 * fewer, or of an unknown type, get a short RTT reply. Every reply goes through VoIPServer.send to
 * the sender's address and port.
 */
package lorlalor.voip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import myspeedserver.server.Boot;

public class VoIPClient implements Runnable
{
	public VoIPClient(DatagramPacket packet, VoIPServer server)
	{
		m_packet = packet;
		m_server = server;

		processPacket();
	}

	private void processPacket()
	{
		try
		{
			byte[] data = m_packet.getData();
			if(m_packet.getLength() > 10)
			{
				// The stream wraps the whole 8000-byte buffer rather than just getLength() bytes,
				// so fields past the datagram's end read as zeros from the fresh buffer instead of
				// throwing EOFException.
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
				short type = dataIn.readShort();
				if(type == TYPE_NEWSESSION)
					doNewSession(dataIn, m_packet.getAddress(), m_packet.getPort());
				else if(type == TYPE_CONTSESSION)
					doContinueSession(dataIn);
				else if(type == TYPE_GETRESULTS)
					doGetResults(dataIn, m_packet.getAddress(), m_packet.getPort());
				else
				{
					// The constructor runs on the server's receive thread, so this 20 ms sleep
					// also delays the reading of the next datagram.
					doSendRtt(m_packet.getAddress(), m_packet.getPort(), (short)0);
					try
					{
						Thread.sleep(20);
					}
					catch(Exception ignored){}
				}
			}
			else
			{
				doSendRtt(m_packet.getAddress(), m_packet.getPort(), (short)0);
				try
				{
					Thread.sleep(20);
				}
				catch(Exception ignored){}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The reply is 4 bytes: the short TYPE_RTT followed by the result-type short.
	 */
	private void doSendRtt(InetAddress address, int nPort, short nResultType)
	throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		dos.writeShort(TYPE_RTT);
		dos.writeShort(nResultType);
		byte[] data = bout.toByteArray();
		bout.close();
		DatagramPacket packet = new DatagramPacket(data, data.length, address, nPort);
		try
		{
			m_server.send(packet);
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * After the type short, the request holds a long session id, a long packet count, an int
	 * duration in seconds and two ints that are read and ignored, 30 bytes in all.
	 */
	private void doNewSession(DataInputStream dataIn, InetAddress address, int port)
		throws IOException
	{
		long sessionid = dataIn.readLong();
		long numPackets = dataIn.readLong();
		int nNumSeconds = dataIn.readInt();
		dataIn.readInt();
		dataIn.readInt();
		// Requests with this one id, or with a count outside 0..Integer.MAX_VALUE, are dropped, so
		// the int cast below cannot wrap and the session array is never given a negative size.
		if(sessionid == 27973102477061485L || numPackets < 0L || numPackets > Integer.MAX_VALUE)
		{
			Boot.appLog("VoIPClient ignored new session request from "+address.toString()+" - badly formed request or monitoring software" +
					" (sessionid="+Long.toHexString(sessionid)+", numpackets="+numPackets+")");
			return;
		}
		m_server.addSession(sessionid, (int)numPackets, nNumSeconds);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		// The acknowledgement is 10 bytes: the short TYPE_NEWSESSIONOK and the echoed session id.
		dos.writeShort(TYPE_NEWSESSIONOK);
		dos.writeLong(sessionid);
		byte[] data = bout.toByteArray();
		bout.close();
		DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
		try
		{
			m_server.send(packet);
		}
		catch(IOException e)
		{
		}
	}

	private void doContinueSession(DataInputStream dataIn)
		throws IOException
	{
		long sessionid = dataIn.readLong();
		VoIPSession voipSession = m_server.getSession(sessionid);
		// Messages for unknown or expired session ids are dropped without a reply; the packet
		// index is read only when the session exists.
		if(voipSession != null)
		{
			long i = dataIn.readLong();
			voipSession.addData(i);
		}
	}

	private void doGetResults(DataInputStream dataIn, InetAddress address, int port)
		throws IOException
	{
		long sessionid = dataIn.readLong();
		int nPage = dataIn.readInt();
		VoIPSession voipSession = m_server.getSession(sessionid);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		// A reply is sent even for an unknown session or a page past the end. It holds a 14-byte
		// header (type, id, page) followed by up to 1000 report bytes, which may be none.
		dos.writeShort(TYPE_RESULTSPAGE);
		dos.writeLong(sessionid);
		dos.writeInt(nPage);
		// The first page request freezes the session, so arrivals recorded after it are no longer
		// stored.
		byte data[] = voipSession == null ? null : voipSession.getDataPage(nPage);
		if(data == null)
			data = new byte[0];
		dos.write(data);
		data = bout.toByteArray();
		bout.close();
		DatagramPacket packetOut = new DatagramPacket(data, data.length, address, port);
		try
		{
			m_server.send(packetOut);
		}
		catch(IOException e)
		{
			Boot.appLog("VoIPClient doGetResults nPage="+nPage+" exception:"+e.getMessage());
		}
	}

	public void run()
	{
		processPacket();
	}

	private DatagramPacket m_packet;
	private VoIPServer m_server;
	/**
	 * Message type codes carried as the first short of every datagram in either direction.
	 */
	private static final short TYPE_NEWSESSION = 1;
	private static final short TYPE_NEWSESSIONOK = 2;
	private static final short TYPE_CONTSESSION = 3;
	private static final short TYPE_GETRESULTS = 4;
	private static final short TYPE_RESULTSPAGE = 5;
	private static final short TYPE_RTT = 6;
}
