// Stand-in for the host server's result store: the detail files of the tests, one text file each.
package myspeedserver.server;

import java.io.File;

public class Database
{
	private final File m_folder;

	public Database(String folder)
	{
		m_folder = new File(folder);
	}

	/** The detail file of test id on server serverID, named id_serverID.txt; null when it is absent. */
	public DetailFile getDetailFile(long id, int serverID)
	{
		File file = new File(m_folder, id + "_" + serverID + ".txt");
		return file.isFile() ? new DetailFile(file) : null;
	}
}
