// Stand-in for the host server's description of a test-spec setting.
package myspeedserver.server;

public class TestSpecConfigField
{
	public final IPlugin plugin;
	public final String name, defaultValue;
	public final int type;

	public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue)
	{
		this.plugin = plugin;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}
}
