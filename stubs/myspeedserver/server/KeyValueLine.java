// Stand-in for the host server's key=value&key=value line (URL-decoded).
package myspeedserver.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class KeyValueLine
{
	private final Hashtable<String, String> m_values = new Hashtable<>();

	public KeyValueLine(String line)
	{
		if ( line == null )
			return;
		for ( String pair : line.split("&") )
		{
			int eq = pair.indexOf('=');
			if ( eq > 0 )
				m_values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public String get(String key)
	{
		return m_values.get(key);
	}

	public String get(String key, String strDefault)
	{
		String value = m_values.get(key);
		return value == null ? strDefault : value;
	}

	public long get(String key, long lDefault)
	{
		try
		{
			return Long.parseLong(m_values.get(key));
		}
		catch ( NumberFormatException e )
		{
			return lDefault;
		}
	}
}
