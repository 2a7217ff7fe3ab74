/*
 * Writes two detail files, then calls the plug-in's /voiptable and /graph.gif pages and its result
 * substitutions directly. It checks the text tables, the GIF pixels and the 404 or null answers
 * for missing data. The system property detailsdir must be set, since Path.of fails on null;
 * Boot's Database reads the files from that same folder.
 */
package lorlalor.voip;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import myspeedserver.server.Boot;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;

class VoIPPagesTest
{
	/**
	 * These are opaque Color.BLUE and Color.RED, the jitter and loss colours of VoIPGraph's
	 * palette, in the ARGB form that getRGB returns.
	 */
	private static final int JITTER = 0xFF0000FF, LOSS = 0xFFFF0000;
	private final voip m_plugin = new voip();

	@BeforeAll
	static void writeDetailFiles() throws Exception
	{
		Path dir = Files.createDirectories(Path.of(System.getProperty("detailsdir")));
		// Test 1 on server 2 has five up packets with packet 2 lost, and three down packets with
		// packet 1 lost. Test 3 has up data only, with no djtr or dloss lines.
		Files.writeString(dir.resolve("1_2.txt"), "jtr=1.5,2,0,7.25,3\nloss=0,0,1,0,0\ndjtr=4,5,6\ndloss=0,1,0\n");
		Files.writeString(dir.resolve("3_2.txt"), "jtr=1\nloss=0\n");
	}

	private HttpResponse get(String path, String query)
	{
		// The last argument is noDetailedAccess; with true the table request gives null.
		return m_plugin.getHttpResponse(new MySpeedClient(), path, new KeyValueLine(query), new Vector(), new Vector(), false);
	}

	private static BufferedImage image(HttpResponse response) throws Exception
	{
		assertEquals(200, response.status);
		assertEquals("image/gif", response.contentType);
		return ImageIO.read(new ByteArrayInputStream(response.body));
	}

	/**
	 * True as soon as any pixel has exactly this colour.
	 */
	private static boolean holds(BufferedImage image, int rgb)
	{
		for ( int y = 0; y < image.getHeight(); y++ )
			for ( int x = 0; x < image.getWidth(); x++ )
				if ( image.getRGB(x, y) == rgb )
					return true;
		return false;
	}

	@Test
	void voipTableListsJitterWithADashForLostPackets()
	{
		HttpResponse up = get("/voiptable", "id=1&serverid=2");
		assertEquals(200, up.status);
		assertEquals("text/plain", up.contentType);
		// Whole jitter values print with one decimal, so 2 shows as 2.0. A lost packet shows a
		// dash whatever its jitter, so packet 2 is a dash although its jtr is 0.
		assertEquals("Packet #\tJitter\r\n0\t1.5\r\n1\t2.0\r\n2\t-\r\n3\t7.25\r\n4\t3.0\r\n", new String(up.body));

		HttpResponse down = get("/voiptable", "id=1&serverid=2&down=y&format=excel");
		assertEquals("application/vnd.ms-excel", down.contentType);
		assertEquals("Packet #\tJitter\r\n0\t4.0\r\n1\t-\r\n2\t6.0\r\n", new String(down.body));

		assertEquals(404, get("/voiptable", "id=9&serverid=2").status);
		assertEquals(404, get("/voiptable", "serverid=2").status);
		// Test 3 has no down data, so down=y gives 404 even though its up data exists.
		assertEquals(404, get("/voiptable", "id=3&serverid=2&down=y").status);
		assertNull(m_plugin.getHttpResponse(new MySpeedClient(), "/voiptable", new KeyValueLine("id=1&serverid=2"), new Vector(), new Vector(), true));
		assertNull(get("/other", "id=1&serverid=2"));
	}

	@Test
	void graphDrawsJitterAndLostPackets() throws Exception
	{
		BufferedImage both = image(get("/graph.gif", "id=1&serverid=2&w=300&h=200"));
		assertEquals(300, both.getWidth());
		assertEquals(200, both.getHeight());
		assertTrue(holds(both, JITTER));
		assertTrue(holds(both, LOSS));

		// With no w given, the image is 640 wide. l=n leaves out the jitter line and r=n leaves
		// out the loss marks.
		BufferedImage lossOnly = image(get("/graph.gif", "id=1&serverid=2&down=y&l=n"));
		assertEquals(640, lossOnly.getWidth());
		assertFalse(holds(lossOnly, JITTER));
		assertTrue(holds(lossOnly, LOSS));

		assertFalse(holds(image(get("/graph.gif", "id=1&serverid=2&r=n")), LOSS));
		assertEquals(404, get("/graph.gif", "id=9&serverid=2").status);
	}

	@Test
	void resultSubstitutionsHideTheDownloadSectionWithoutItsData()
	{
		// The second row is two empty strings when the file has download data. It holds HTML
		// comment markers when the download data or the whole file is absent.
		assertArrayEquals(new String[] {"", ""}, m_plugin.getDatabaseResultSubstitutions(Boot.getDatabase().getDetailFile(1, 2), false, new Hashtable())[1]);
		assertArrayEquals(new String[] {"<!--", "-->"}, m_plugin.getDatabaseResultSubstitutions(Boot.getDatabase().getDetailFile(3, 2), false, new Hashtable())[1]);
		assertArrayEquals(new String[] {"<!--", "-->"}, m_plugin.getDatabaseResultSubstitutions(null, false, new Hashtable())[1]);
	}
}
