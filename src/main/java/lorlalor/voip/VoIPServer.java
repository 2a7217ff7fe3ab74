/*
 * Runs the VoIP test UDP server and owns the table of VoIPSession objects, keyed by 64-bit session
 * id, that VoIPClient creates, feeds and reads. A receive thread hands each datagram to a new
 * VoIPClient, which processes it fully before the next receive. A housekeeping thread sweeps out
 * stale sessions once a minute. Both threads share run() and clear their own fields when they end.
 * If the configured port is busy, the receive thread tries later ports, so getBindPort() reports
 * the port actually bound.
 */
package lorlalor.voip;

import com.visualware.util.U;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;

public class VoIPServer implements Runnable
{
	private static final int MAXBYTES = 8000;

	private DatagramSocket m_server;
	private boolean m_bRunning;
	/**
	 * A Hashtable's methods are synchronized, which lets the receive thread and the housekeeping
	 * thread use this table at the same time; keys are boxed Long session ids.
	 */
	private Hashtable m_idToSession = new Hashtable();
	private Thread m_thread, m_housethread;
	private String m_bindip;
	private int m_bindport;

	public void addSession(long session, int nNumPackets, int nNumSeconds)
	{
		m_idToSession.put(new Long(session), new VoIPSession(nNumPackets, nNumSeconds));
	}

	private void cleanupSessions()
	{
		long time = System.currentTimeMillis();
		for(Enumeration enumeration = m_idToSession.keys(); enumeration.hasMoreElements();)
		{
			Long session = (Long)enumeration.nextElement();
			VoIPSession voipSession = (VoIPSession)m_idToSession.get(session);
			if(voipSession != null)
			{
				// A session is kept for three times its test length plus 30 s, capped at 660000
				// ms. A 10 s test expires after 60000 ms; a 300 s test would get 930000 ms and is
				// capped.
				int timeout = Math.min(660000, ((voipSession.getNumSeconds() * 1000) * 3) + 30000);
				if(voipSession.getTime() + timeout < time)
				{
					m_idToSession.remove(session);
				}
			}
		}
	}

	public void removeSession(long session)
	{
		m_idToSession.remove(Long.valueOf(session));
	}

	public VoIPSession getSession(long session)
	{
		return((VoIPSession)m_idToSession.get(new Long(session)));
	}

	public void send(DatagramPacket packet) throws IOException
	{
		m_server.send(packet);
	}

	public void reconfigure()
	{
		int iPort = VoIPINI.getVoIPServerPort();
		// determine bind ip
		String strBindIP = INI.getServerAddress();
		strBindIP = (strBindIP == null ? "any/all" : strBindIP);
		// restart current server if active on different ip/port or disabled
		boolean bIsActive = isRunning();
		boolean bEnabled = VoIPINI.isVoIPServerEnabled();
		// If the server is running but now disabled, stop() runs and start() then does nothing
		// because the enabled check fails, so the server stays down.
		if(!bIsActive && bEnabled)
		{
			// Start server
			start();
		}
		else if(bIsActive && (m_bindport != iPort || !m_bindip.equals(strBindIP) || !bEnabled))
		{
			// try to restart server
			stop();
			start();
		}
	}

	public void start()
	{
		synchronized(this)
		{
			if(VoIPINI.isVoIPServerEnabled())
			{
				// Old threads are ended before the new ones are created, which keeps only one
				// socket bound by this server.
				stop();
				m_thread = new Thread(this,"MSS-VoIPServer");
				m_thread.start();
				m_housethread = new Thread(this,"MSS-VoIPServerHouseKeeper");
				m_housethread.start();
			}
		}
	}

	public void stop()
	{
		synchronized(this)
		{
			// The thread clears m_thread as it ends, so it is waited for until it has ended, or a
			// start that follows would lose its new thread to it
			Thread thread = m_thread;
			if(thread != null)
			{
				try
				{
					// Closing the socket makes a receive() that is blocked in vsrun throw.
					m_server.close();
				}
				catch(Exception e){}
				m_server = null;
			}
			U.wait(thread, 500L);
			if(thread != null)
			{
				try
				{
					thread.stop();
				}
				catch(Exception e){}
				U.wait(thread, 500L);
			}
			if(m_housethread != null)
			{
				try
				{
					m_housethread.stop();
				}
				catch(Exception e){}
			}
			// setRunning also refreshes the server status through Boot, so every change of this
			// flag is reported.
			setRunning(false);
		}
	}


	private void setRunning(boolean v)
	{
		m_bRunning = v;
		Boot.updateServerStatus();
	}

	public boolean isRunning()
	{
		return(m_bRunning);
	}

	public int getBindPort()
	{
		return(m_bindport);
	}

	public void run()
	{
		// Dispatches on thread identity, so m_thread and m_housethread must already be set when
		// their threads begin, which start() does before calling start() on each thread.
		if(Thread.currentThread() == m_thread)
		{
			try
			{
				vsrun();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_thread = null;
		}
		else if(Thread.currentThread() == m_housethread)
		{
			try
			{
				hkrun();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			m_housethread = null;
		}
	}

	public void hkrun()
	{
		while(m_housethread != null)
		{
			while(m_bRunning)
			{
				try
				{
					// Sessions are checked only after a full minute of sleep, so a stale session
					// can last up to a minute past its timeout.
					Thread.sleep(60000L);
				}
				catch(Exception exception) { }
				cleanupSessions();
			}
		}
	}

	public void vsrun()
	{
		// The server is marked running before binding, so reconfigure() treats it as active even
		// while it is still looking for a port.
		setRunning(true);
		int nRetryCount = 0;
		try
		{
			// determine bind ip / port
			m_bindport = VoIPINI.getVoIPServerPort();
			m_bindip = INI.getServerAddress();
			m_bindip = (m_bindip == null ? "any/all" : m_bindip);
			m_server = null;
			while(m_server == null)
			{
				try
				{
					Boot.appLog("Attempting to start VoIP Download server (ip="+m_bindip+", port="+m_bindport+")...");
					if("any/all".equals(m_bindip))
						m_server = new DatagramSocket(m_bindport);
					else
						m_server = new DatagramSocket(m_bindport, InetAddress.getByName(m_bindip));
				}
				catch(BindException ex)
				{
					m_server = null;
					// On a bind failure the next port is tried, wrapping from 65535 to 32. The
					// 101st failure gives up, so the port shown in that log line is one past the
					// last port tried.
					m_bindport++;
					if(m_bindport >= 65535)
						m_bindport = 32;
					nRetryCount++;
					if(nRetryCount > 100)
					{
						Boot.appLog("VoIP Download server port in use, not retrying (ip="+m_bindip+", port="+m_bindport+")...");
						break;
					}
					Boot.appLog("VoIP Download server port in use, trying another...");
				}
			}
			if(m_server != null)
			{
				Boot.appLog("VoIP Download server started (ip="+m_bindip+", port="+m_bindport+")");
				// The loop exits only once m_thread is cleared, either by the finally below or by
				// run().
				while(m_thread != null)
				{
					DatagramPacket packet = new DatagramPacket(new byte[MAXBYTES], MAXBYTES);
					try
					{
						m_server.receive(packet);
						// VoIPClient does all its work in its constructor, so this call returns
						// only after the datagram has been answered.
						new VoIPClient(packet, this);
					}
					catch(Exception exception) { }
				}

			}
			else
			{
				Boot.appLog("VoIP Download Server could not start as no port is available");
			}
		}
		catch(Throwable e)
		{
			// ThreadDeath, thrown when stop() kills this thread, is not logged as an error; the
			// finally block still runs after this return.
			if(!(e instanceof ThreadDeath))
				Boot.appLog(" VoIP Download Server error: "+e);
			return;
		}
		finally
		{
			setRunning(false);
			m_thread = null;
			Boot.appLog("VoIP Download Server stopped");
		}
	}


}
