// Stand-in for the host server's description of an applet setting.
package myspeedserver.server;

public class AppletConfigField
{
	public final String name, value;
	public final byte type;
	public final boolean multiline;

	public AppletConfigField(String name, byte type, String value, boolean multiline)
	{
		this.name = name;
		this.type = type;
		this.value = value;
		this.multiline = multiline;
	}
}
