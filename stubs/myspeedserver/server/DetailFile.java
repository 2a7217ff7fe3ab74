// Stand-in for the host server's detail file: one key a line, key=v1,v2,... (booleans 1/0).
package myspeedserver.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DetailFile
{
	private final File m_file;

	public DetailFile(File file)
	{
		m_file = file;
	}

	private String[] getKeyValues(String key)
	{
		try
		{
			for ( String line : Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8) )
				if ( line.startsWith(key + "=") )
				{
					String value = line.substring(key.length() + 1).trim();
					return value.isEmpty() ? new String[0] : value.split(",");
				}
		}
		catch ( IOException e )
		{
		}
		return null;
	}

	public float[] getKeyAsFloatArray(String key)
	{
		String[] values = getKeyValues(key);
		if ( values == null )
			return null;
		float[] result = new float[values.length];
		for ( int i = 0; i < values.length; i++ )
			result[i] = Float.parseFloat(values[i].trim());
		return result;
	}

	public boolean[] getKeyAsBooleanArray(String key)
	{
		String[] values = getKeyValues(key);
		if ( values == null )
			return null;
		boolean[] result = new boolean[values.length];
		for ( int i = 0; i < values.length; i++ )
			result[i] = "1".equals(values[i].trim());
		return result;
	}
}
