/*
 * Starts the plug-in with its download, upload and SIP servers on 21000, 21001 and 21002, with one
 * Udp socket shared by every test. The tests drive the packet exchanges: a session opened with
 * type 1 and answered with 2, packets of type 3, results asked for with 4 and answered with 5, RTT
 * answers of type 6, and an upload request of 4097 acked with 4098 and followed by a stream. The
 * last test moves the servers and then restores CONFIG, so tests run after it still find them.
 */
package lorlalor.voip;

import static lorlalor.voip.Udp.packet;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import myspeedserver.server.KeyValueLine;

class VoIPServersTest
{
	private static final int PORT = 21000, UPLOADPORT = 21001, SIPPORT = 21002;
	private static final String CONFIG = "allowvoiptest=yes&voipport=21000&voipdownstreamport=21001&voipsipport=21002";
	/**
	 * RTT is a 10-byte packet: a short 9 and a long 0. UNKNOWNUPLOAD names session 99, which no
	 * test ever opens.
	 */
	private static final byte[] RTT = packet((short)9, 0L);
	private static final byte[] UNKNOWNUPLOAD = packet((short)4097, 99L, 30, 1, 5, 200);

	private static voip s_plugin;
	private static Udp s_udp;

	@BeforeAll
	static void start() throws Exception
	{
		s_plugin = new voip();
		s_plugin.setServerConfig(new KeyValueLine(CONFIG));
		s_plugin.startup();
		s_plugin.startServer();
		s_udp = new Udp();
	}

	@AfterAll
	static void stop()
	{
		s_plugin.shutdown();
		s_udp.close();
	}

	/**
	 * Uses request so it resends until the download server answers.
	 */
	private static ByteBuffer newSession(long session, long packets) throws Exception
	{
		return s_udp.request(PORT, packet((short)1, session, packets, 1, 0, 0));
	}

	@Test
	void downloadSessionRecordsPacketsAndReportsThem() throws Exception
	{
		ByteBuffer ok = newSession(11L, 4L);
		assertEquals(2, ok.getShort());
		assertEquals(11L, ok.getLong());

		// Of the four packets in session 11, only packets 0 and 2 are sent; the third field is the
		// packet number.
		s_udp.send(PORT, packet((short)3, 11L, 0L));
		s_udp.send(PORT, packet((short)3, 11L, 2L));
		ByteBuffer results = s_udp.request(PORT, packet((short)4, 11L, 0));
		assertEquals(5, results.getShort());
		assertEquals(11L, results.getLong());
		// After a leading 0 comes one int for each of the four packets. Received packets 0 and 2
		// hold a value of 0 or more, and unsent packets 1 and 3 hold -1.
		assertEquals(0, results.getInt());
		assertTrue(results.getInt() >= 0);
		assertEquals(-1, results.getInt());
		assertTrue(results.getInt() >= 0);
		assertEquals(-1, results.getInt());
		assertFalse(results.hasRemaining());
	}

	@Test
	void downloadServerAnswersRttAndIgnoresBadSessions() throws Exception
	{
		ByteBuffer rtt = s_udp.request(PORT, RTT);
		assertEquals(6, rtt.getShort());
		assertEquals(0, rtt.getShort());

		// A packet count of -1 gets no reply. The later results packet is then 14 bytes (short,
		// long and one int), with no per-packet ints.
		s_udp.send(PORT, packet((short)1, 12L, -1L, 1, 0, 0));
		assertNull(s_udp.receive());
		ByteBuffer results = s_udp.request(PORT, packet((short)4, 12L, 0));
		assertEquals(5, results.getShort());
		assertEquals(14, results.limit(), "no session, no data");
	}

	@Test
	void uploadStreamsNumberedPacketsForAKnownSession() throws Exception
	{
		newSession(13L, 5L);
		// The 30 and the 5 show up as the streamed packet length and the packet count. Each
		// streamed packet starts with type 3, the session, a long that is skipped, and the packet
		// index.
		ByteBuffer ack = s_udp.request(UPLOADPORT, packet((short)4097, 13L, 30, 1, 5, 200));
		assertEquals(4098, ack.getShort());
		assertEquals(13L, ack.getLong());
		for ( int i = 0; i < 5; i++ )
		{
			ByteBuffer p = s_udp.receive();
			assertEquals(30, p.limit());
			assertEquals(3, p.getShort());
			assertEquals(13L, p.getLong());
			p.getLong();
			assertEquals(i, p.getInt());
		}
		// Exactly five packets come; a sixth would show up here.
		assertNull(s_udp.receive());
	}

	@Test
	void uploadAnswersRttForAnUnknownSessionOrNegativeLimits() throws Exception
	{
		assertEquals(6, s_udp.request(UPLOADPORT, UNKNOWNUPLOAD).getShort());

		newSession(14L, 5L);
		// Limits of -1000 get an RTT answer rather than an ack, and no stream follows.
		assertEquals(6, s_udp.request(UPLOADPORT, packet((short)4097, 14L, 30, -1000, -1000, 0)).getShort());
		assertNull(s_udp.receive(), "no stream");
	}

	private static void reconfigure(String config)
	{
		s_plugin.setServerConfig(new KeyValueLine(config));
		s_plugin.reconfigureServer();
	}

	@Test
	void optionsReportBoundPortsAndReconfigureMovesTheServers() throws Exception
	{
		// The RTT exchange first makes sure the servers are up. The options row then lists the
		// bound ports and 10000, which is the same default voipmaxpps as in VoIPConfigTest.
		s_udp.request(PORT, RTT);
		assertArrayEquals(new Object[] {PORT, UPLOADPORT, SIPPORT, 10000}, s_plugin.getMSSOptions()[1]);

		reconfigure("allowvoiptest=yes&voipport=21010&voipdownstreamport=21011&voipsipport=21002");
		assertEquals(6, s_udp.request(21010, RTT).getShort());
		assertEquals(6, s_udp.request(21011, UNKNOWNUPLOAD).getShort());

		reconfigure("allowvoiptest=yes&voipport=21010&voipsipport=21002");
		// With voipdownstreamport gone, the upload port reads -1 and nothing answers on 21011 any
		// more.
		assertArrayEquals(new Object[] {21010, -1, SIPPORT, 10000}, s_plugin.getMSSOptions()[1]);
		s_udp.send(21011, UNKNOWNUPLOAD);
		assertNull(s_udp.receive(), "upload server stopped");

		// Puts the servers back on CONFIG's ports and waits for both of them to answer.
		reconfigure(CONFIG);
		s_udp.request(PORT, RTT);
		s_udp.request(UPLOADPORT, UNKNOWNUPLOAD);
	}
}
