// Stand-in for the host server's description of a result field.
package myspeedserver.server;

public class DatabaseField
{
	public final IPlugin plugin;
	public final String name, displayName, description, units;
	public final short type;
	public final int warn, critical, decimals;
	public final boolean higherIsBetter;

	public DatabaseField(IPlugin plugin, String name, String displayName, String description, String units, short type, int warn, int critical, boolean higherIsBetter, int decimals)
	{
		this.plugin = plugin;
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.units = units;
		this.type = type;
		this.warn = warn;
		this.critical = critical;
		this.higherIsBetter = higherIsBetter;
		this.decimals = decimals;
	}
}
