/*
 * Gives config lines to a fresh plug-in and checks the second row of getServerConfig: the allow
 * box, then the voipport, voipdownstreamport, voipsipport and voipmaxpps values. Out-of-range
 * numbers come back clamped and missing ones as defaults.
 */
package lorlalor.voip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import myspeedserver.server.KeyValueLine;

class VoIPConfigTest
{
	private static String[] configure(String line)
	{
		voip plugin = new voip();
		plugin.setServerConfig(new KeyValueLine(line));
		return plugin.getServerConfig()[1];
	}

	@Test
	void serverConfigClampsPortsAndFollowsAllowVoIPTest()
	{
		assertArrayEquals(new String[] {"checked", "65535", "0", "1", "100000"},
			configure("allowvoiptest=yes&voipport=70000&voipdownstreamport=-5&voipsipport=0&voipmaxpps=200000"));
		assertArrayEquals(new String[] {"checked", "20000", "65535", "5060", "10000"},
			configure("allowvoiptest=yes&voipdownstreamport=70000"));
		// With an upper-case YES the box comes back unchecked, and the downstream port 20001 then
		// reads 0.
		assertArrayEquals(new String[] {"", "20000", "0", "5060", "10000"},
			configure("allowvoiptest=YES&voipdownstreamport=20001"));
	}
}
