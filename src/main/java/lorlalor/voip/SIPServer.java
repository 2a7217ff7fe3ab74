/*
 * Accepts SIP traffic on one configured port over both TCP and UDP, wrapping each accepted
 * connection or received datagram in a SIPClient held in a shared list, while a third thread
 * sweeps that list once a minute and kills clients whose watchdog kill time has passed. All three
 * threads run the same run(), which picks its loop by comparing the current thread with the three
 * thread fields. The volatile m_bRun flag is shared by all loops, and each thread clears its own
 * field as it ends. stop() waits on those fields before forcing any thread that is still alive.
 */
package lorlalor.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class SIPServer implements Runnable
{
	/**
	 * Size of each UDP receive buffer; DatagramSocket.receive silently drops any bytes of a
	 * datagram beyond this.
	 */
	private static final int MAXBYTES = 8000;

	private Thread m_serverThreadTCP, m_serverThreadUDP, m_watchdogThread;
	private ServerSocket m_sockettcp;
	private DatagramSocket m_socketudp;
	private volatile boolean m_bRun;
	private Vector m_clients = new Vector();
	private String m_bindip;
	private int m_bindport;

	public SIPServer()
	{
	}

	public synchronized void start()
	{
		// Old threads are stopped before new ones are made, so a restart never has two sockets
		// trying to bind the same port.
		if (m_serverThreadTCP != null || m_serverThreadUDP != null)
		{
			stop();
		}
		if (VoIPINI.isSIPServerEnabled())
		{
			// The flag is set before any thread starts, otherwise a loop could test it while it is
			// still false and exit at once.
			m_bRun = true;
			m_serverThreadTCP = new Thread(this,"MSS-RTSPServerTCP");
			m_serverThreadTCP.start();
			m_serverThreadUDP = new Thread(this,"MSS-RTSPServerUDP");
			m_serverThreadUDP.start();
			m_watchdogThread = new Thread(this,"MSS-RTSPServerWatchdog");
			m_watchdogThread.start();
		}
	}

	public synchronized void stop()
	{
		// Clearing the flag ends every loop, and closing the sockets makes blocked accept() and
		// receive() calls throw so their threads can reach that check.
		m_bRun = false;
		try
		{
			m_sockettcp.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			m_socketudp.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			m_watchdogThread.interrupt();
		}
		catch (Exception e)
		{
		}
		// Polls every 100 ms for up to one second for the threads' finally blocks to clear their
		// fields; any thread still recorded after that is stopped by force below.
		long lInsurance = System.currentTimeMillis();
		while ((m_serverThreadTCP != null || m_serverThreadUDP != null || m_watchdogThread != null) && System.currentTimeMillis() < (lInsurance + 1000))
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
		}
		if (m_serverThreadTCP != null)
		{
			try
			{
				m_serverThreadTCP.stop();
			}
			catch (Exception e)
			{
			}
			m_serverThreadTCP = null;
		}
		if (m_serverThreadUDP != null)
		{
			try
			{
				m_serverThreadUDP.stop();
			}
			catch (Exception e)
			{
			}
			m_serverThreadUDP = null;
		}
		if (m_watchdogThread != null)
		{
			try
			{
				m_watchdogThread.stop();
			}
			catch (Exception e)
			{
			}
			m_watchdogThread = null;
		}
	}

	public int getBindPort()
	{
		return (m_bindport);
	}

	public void reconfigure()
	{
		// (thread == null) == enabled is true when the server is enabled but that thread is gone,
		// or disabled but still running. For example, enabled with a TCP thread that died on a
		// bind error gives true == true, so the server restarts; a changed port restarts it too.
		if (m_bindport != VoIPINI.getSIPServerPort() || (m_serverThreadTCP == null) == VoIPINI.isSIPServerEnabled() || (m_serverThreadUDP == null) == VoIPINI.isSIPServerEnabled())
		{
			stop();
			start();
		}
	}

	public void run()
	{
		Thread t = Thread.currentThread();
		if (t == m_serverThreadTCP)
		{
			runServerThreadTCP();
		}
		else if (t == m_serverThreadUDP)
		{
			runServerThreadUDP();
		}
		else if (t == m_watchdogThread)
		{
			runWatchdogThread();
		}
	}

	private void runServerThreadTCP()
	{
		try
		{
			// The TCP and UDP threads both write these shared fields from the same settings, so
			// they end up holding the same values.
			m_bindport = VoIPINI.getSIPServerPort();
			m_bindip = INI.getServerAddress();
			// A null server address means bind on every interface, and "any/all" is kept as that
			// marker, which also appears in the log.
			m_bindip = (m_bindip == null ? "any/all" : m_bindip);
			if ("any/all".equals(m_bindip))
				m_sockettcp = new ServerSocket(m_bindport, 5);
			else
				m_sockettcp = new ServerSocket(m_bindport, 5, InetAddress.getByName(m_bindip));
			Boot.appLog("VoIP SIP TCP Server started successfully (ip=" + m_bindip + ", port=" + m_bindport + ")");
			while (m_bRun)
			{
				// accept() blocks here; when stop() closes the socket it throws, and the exception
				// leaves the loop through the catch below.
				Socket socket = m_sockettcp.accept();
				SIPClient client = new SIPClient(this, socket);
				m_clients.addElement(client);
			}
		}
		catch (Exception e)
		{
			Boot.appLog("ERROR VoIP SIP TCP packet exception:" + e.getMessage());
		}
		finally
		{
			// Clearing the field is how stop() and reconfigure() learn that this thread has ended.
			m_serverThreadTCP = null;
		}
	}

	/**
	 * Replies go out through the UDP socket, so this works only after the UDP thread has created
	 * it.
	 */
	public void send(DatagramPacket packet) throws IOException
	{
		m_socketudp.send(packet);
	}

	private void runServerThreadUDP()
	{
		try
		{
			m_bindport = VoIPINI.getSIPServerPort();
			m_bindip = INI.getServerAddress();
			m_bindip = (m_bindip == null ? "any/all" : m_bindip);
			if ("any/all".equals(m_bindip))
				m_socketudp = new DatagramSocket(m_bindport);
			else
				m_socketudp = new DatagramSocket(m_bindport, InetAddress.getByName(m_bindip));
			Boot.appLog("VoIP SIP UDP Server started successfully (ip=" + m_bindip + ", port=" + m_bindport + ")");
			while (m_bRun)
			{
				// A fresh buffer is made for each datagram because the array itself is handed to
				// the SIPClient, and reusing it would overwrite data the client still holds.
				DatagramPacket packet = new DatagramPacket(new byte[MAXBYTES], MAXBYTES);
				try
				{
					m_socketudp.receive(packet);
					byte[] data = packet.getData();
					SIPClient client = new SIPClient(this, m_socketudp, data, packet.getAddress(), packet.getPort());
					// The client is not told the packet's length, only the whole buffer, so a
					// datagram of any size arrives as an 8000-byte array.
					m_clients.addElement(client);
				}
				catch (Exception ignored)
				{
				}
			}
		}
		catch (Exception e)
		{
			Boot.appLog("ERROR VoIP SIP UDP Server (ip=" + m_bindip + ", port=" + m_bindport + "). exception:" + e.getMessage());
		}
		finally
		{
			m_serverThreadUDP = null;
		}
	}

	public void removeClient(SIPClient client)
	{
		m_clients.removeElement(client);
	}


	private void runWatchdogThread()
	{
		try
		{
			while (m_bRun)
			{
				try
				{
					// Figure out when we should next execute (next full minute)
					long nextWakeup = System.currentTimeMillis() + 60000L;
					// Rounds up to the next whole minute: at 125000 ms, 185000 becomes 180000, so
					// the wait is 55 s.
					nextWakeup = nextWakeup - (nextWakeup % 60000L);
					// Wait until we're supposed to wake up
					while (System.currentTimeMillis() < nextWakeup && m_bRun)
					{
						try
						{
							// Each sleep lasts at least 5000 ms, so a wakeup can pass the minute
							// boundary by up to 5 s; an interrupt from stop() cuts the sleep short
							// so m_bRun is rechecked.
							Thread.sleep(Math.max(5000, nextWakeup - System.currentTimeMillis()));
						}
						catch (Exception timeout)
						{
						}
					}
					if (m_bRun)
						doClientsWatchdog();
				}
				catch (Exception t)
				{
					// A failed sweep is printed and the loop goes on to the next minute instead of
					// ending the watchdog.
					t.printStackTrace();
				}
			}
		}
		finally
		{
			m_watchdogThread = null;
		}
	}

	private void doClientsWatchdog()
	{
		for(Enumeration enumeration = m_clients.elements() ; enumeration.hasMoreElements(); )
		{
			SIPClient client = (SIPClient)enumeration.nextElement();
			// Each client is tested against the current time read at that moment, not against one
			// snapshot taken for the whole sweep.
			if (client.getWatchdogKillTime() < System.currentTimeMillis())
				client.kill();
		}
	}
}
