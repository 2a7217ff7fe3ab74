/*
 * Keeps one test's arrival times, in milliseconds since the session was created, one slot per
 * packet index, with -1 for a packet that never arrived. The first getDataPage call freezes these
 * times into a report of big-endian ints, 4 bytes per packet, which is then served in 1000-byte
 * pages.
 */
package lorlalor.voip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VoIPSession
{

	public VoIPSession(int numPackets, int numSeconds)
	{
		m_PageMultiplier = 1000;

		m_sessionData = new int[numPackets];
		for(int i = 0; i < numPackets; i++)
			m_sessionData[i] = -1;
		m_numseconds = numSeconds;
		m_lTime = System.currentTimeMillis();
	}

	public void addData(long datapoint)
	{
		int datapos = (int)datapoint;
		// Indices outside the array are ignored, and so is every index once the session is frozen;
		// the long is truncated to an int first.
		if(m_sessionData == null || datapos >= m_sessionData.length || datapos < 0)
			return;
		int millisecondsSinceStart = (int)(System.currentTimeMillis() - m_lTime);
		m_sessionData[datapos] = millisecondsSinceStart;
	}

	public int getNumSeconds()
	{
		return(m_numseconds);
	}

	public long getTime()
	{
		return(m_lTime);
	}

	private synchronized void finishTest()
	{
		// Only the first call builds the report; later calls return at once because the array has
		// been cleared.
		if(m_sessionData == null)
			return;
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bout);
			for(int i = 0; i < m_sessionData.length; i++)
				dos.writeInt(m_sessionData[i]);

			m_sessionReport = bout.toByteArray();
			m_sessionData = null;
			bout.close();
		}
		catch(IOException ex)
		{
		}
	}

	public byte[] getDataPage(int page)
	{
		finishTest();
		// With 600 packets the report is 2400 bytes, so pages 0 and 1 hold 1000 bytes, page 2
		// holds 400 and page 3 gives null. A page that starts exactly at the end returns an empty
		// array.
		int extentBytes = page * m_PageMultiplier;
		if(extentBytes > m_sessionReport.length)
			return(null);
		int toSend = Math.min(m_PageMultiplier, m_sessionReport.length - extentBytes);
		byte[] data = new byte[toSend];
		System.arraycopy(m_sessionReport, extentBytes, data, 0, toSend);
		return(data);
	}

	public int m_sessionData[];
	public byte m_sessionReport[];
	private long m_lTime;
	private int m_numseconds;
	public final int m_PageMultiplier;
}
