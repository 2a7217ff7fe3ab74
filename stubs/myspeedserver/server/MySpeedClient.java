// Stand-in for the host server's HTTP client: the stand-in host has no protected realms.
package myspeedserver.server;

import java.util.Vector;

public class MySpeedClient
{
	/** 0 grants the path; the host would return a realm key above 0 to ask for a login. */
	public int doPermission(Vector vKeys, String path, int nPermission)
	{
		return 0;
	}
}
