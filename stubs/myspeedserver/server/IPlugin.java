// Stand-in for the host server's plug-in base class: only what the plug-in overrides and calls.
package myspeedserver.server;

import java.util.Hashtable;
import java.util.Vector;

public abstract class IPlugin
{
	private boolean m_bEnabled = true;

	public boolean isEnabled()
	{
		return m_bEnabled;
	}

	public abstract String getName();
	public abstract String getDescription();
	public abstract String getDisplayName();
	public abstract String getShortDisplayName();
	public abstract short getDatabaseMask();
	public abstract int getBuildNumber();
	public abstract int getMinRequiredServerVersion();
	public abstract String getAppletConfigText();
	public abstract void setServerConfig(KeyValueLine line);
	public abstract String[][] getServerConfig();
	protected abstract boolean startup();
	protected abstract boolean shutdown();
	public abstract boolean startServer();
	public abstract boolean stopServer();
	public abstract void reconfigureServer();
	public abstract Object[][] getMSSOptions();
	public abstract DatabaseField[] getDatabaseFields();
	public abstract TestSpecConfigField[] getTestSpecConfigFields();
	public abstract String[][] getDatabaseResultSubstitutions(DetailFile f, boolean isAdmin, Hashtable table);
	public abstract HttpResponse getHttpResponse(MySpeedClient client, String path, KeyValueLine cidInfo, Vector vRealmKeys, Vector vResultKeys, boolean noDetailedAccess);
	public abstract AppletConfigField[] getAppletConfigFields();
	public abstract String[] getAppletTabs();
	public abstract String[] getAppletTests();
	public abstract String getAgentTestFriendlyName();
}
