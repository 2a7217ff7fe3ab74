// Stand-in for the host server's settings: values kept in memory, the bind address from a setting.
package myspeedserver.server;

import java.util.Hashtable;

public class INI
{
	private static final Hashtable<String, Object> s_values = new Hashtable<>();

	public static boolean getValue(String key, boolean bDefault)
	{
		Object value = s_values.get(key);
		return value instanceof Boolean ? (Boolean)value : bDefault;
	}

	public static int getValue(String key, int nDefault)
	{
		Object value = s_values.get(key);
		return value instanceof Integer ? (Integer)value : nDefault;
	}

	public static void setValue(String key, boolean bValue)
	{
		s_values.put(key, bValue);
	}

	public static void setValue(String key, int nValue)
	{
		s_values.put(key, nValue);
	}

	/** The address the servers bind to, from the setting "bindaddress"; null means all addresses. */
	public static String getServerAddress()
	{
		return System.getProperty("bindaddress");
	}
}
