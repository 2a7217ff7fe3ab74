package lorlalor.voip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import myspeedserver.server.Boot;

/*
The server end of the SIP test: each SIP request is answered at once with "SIP/2.0 200 OK"
(ACK gets no answer), so the client can time its REGISTER, INVITE and BYE.
Over TCP one client reads request after request on its connection in its own thread;
over UDP one client answers one datagram through the server's socket.
*/
public class SIPClient implements Runnable
{
	/**
	 * A TCP client that sends no request for this long, counted from its last request or from its
	 * creation, reaches its watchdog kill time.
	 */
	private static final long WATCHDOGTIMEOUT = 60000L;
	private static final Random s_random = new Random();
	private static final List<String> COPIEDHEADERS = List.of("via", "from", "to", "call-id", "cseq");

	private final SIPServer m_server;
	private Socket m_socket;
	private long m_lLastRequest = System.currentTimeMillis();

	public SIPClient(SIPServer server, Socket socket)
	{
		m_server = server;
		m_socket = socket;
		new Thread(this, "MSS-SIPClient-" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort()).start();
	}

	public SIPClient(SIPServer server, DatagramSocket socket, byte[] data, InetAddress address, int port)
	{
		m_server = server;
		// A datagram read into a larger buffer may be padded with zeros, so the request ends at
		// the first zero byte or at the end of the array.
		int len = 0;
		while ( len < data.length && data[len] != 0 )
			len++;
		String response = answer(new String(data, 0, len, StandardCharsets.UTF_8), address);
		if ( response != null )
		{
			byte[] b = response.getBytes(StandardCharsets.UTF_8);
			try
			{
				server.send(new DatagramPacket(b, b.length, address, port));
			}
			catch ( IOException e )
			{
				Boot.appLog("SIPClient UDP send exception:" + e.getMessage());
			}
		}
		// A UDP client has no thread and has already answered its one datagram here, so it leaves
		// the server's list at once.
		server.removeClient(this);
	}

	public long getWatchdogKillTime()
	{
		return m_lLastRequest + WATCHDOGTIMEOUT;
	}

	public void kill()
	{
		try
		{
			if ( m_socket != null )
				m_socket.close();
		}
		catch ( IOException e )
		{
		}
		m_server.removeClient(this);
	}

	public void run()
	{
		try
		{
			InputStream in = new BufferedInputStream(m_socket.getInputStream());
			OutputStream out = m_socket.getOutputStream();
			String request;
			while ( (request = readRequest(in)) != null )
			{
				// Each request pushes the watchdog kill time back by another 60 s.
				m_lLastRequest = System.currentTimeMillis();
				String response = answer(request, m_socket.getInetAddress());
				if ( response != null )
				{
					out.write(response.getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			// The end of the stream or any exception, including a Content-Length that is not a
			// number, closes the socket and removes the client.
			kill();
		}
	}

	/** Reads the header lines of one request up to the empty line, then skips its body; null at the end. */
	private static String readRequest(InputStream in) throws IOException
	{
		StringBuilder request = new StringBuilder();
		int contentLength = 0;
		String line;
		while ( (line = readLine(in)) != null )
		{
			if ( line.isEmpty() )
			{
				// Empty lines before a request are skipped, so blank lines sent between requests
				// don't end the read.
				if ( request.length() == 0 )
					continue;
				// Skipping the body leaves the stream at the next request; skipNBytes throws
				// EOFException if the stream ends first.
				in.skipNBytes(contentLength);
				return request.toString();
			}
			request.append(line).append("\r\n");
			if ( line.regionMatches(true, 0, "Content-Length:", 0, 15) )
				contentLength = Integer.parseInt(line.substring(15).trim());
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// A line ends at LF and every CR in it is dropped; a last line with no LF is still
		// returned at the end of the stream.
		while ( (b = in.read()) != '\n' )
		{
			if ( b < 0 )
				return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
			if ( b != '\r' )
				line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** The 200 OK for a request, or null for ACK and for what is not a request. */
	private static String answer(String request, InetAddress sender)
	{
		String[] lines = request.split("\r?\n");
		String method = lines[0].split(" ")[0];
		// Responses (a first word starting with SIP/) and ACK get no answer.
		if ( method.isEmpty() || method.startsWith("SIP/") || method.equals("ACK") )
			return null;
		StringBuilder response = new StringBuilder("SIP/2.0 200 OK\r\n");
		boolean bTopVia = true;
		// Reading stops at the first empty line, so the body that a UDP datagram still holds is
		// never read as headers.
		for ( int i = 1; i < lines.length && !lines[i].isEmpty(); i++ )
		{
			int colon = lines[i].indexOf(':');
			if ( colon < 0 )
				continue;
			String name = lines[i].substring(0, colon).trim();
			String value = lines[i].substring(colon + 1).trim();
			// Only Via, From, To, Call-ID and CSeq are copied, each with its name as the client
			// sent it.
			if ( !COPIEDHEADERS.contains(name.toLowerCase()) )
				continue;
			if ( name.equalsIgnoreCase("Via") && bTopVia )
			{
				// received= goes on the top Via value, the first of a comma-separated line
				int comma = value.indexOf(',');
				String received = ";received=" + sender.getHostAddress();
				value = comma < 0 ? value + received : value.substring(0, comma) + received + value.substring(comma);
				bTopVia = false;
			}
			else if ( name.equalsIgnoreCase("To") && !value.toLowerCase().contains(";tag=") )
				value += ";tag=" + Long.toHexString(s_random.nextLong());
			response.append(name).append(": ").append(value).append("\r\n");
		}
		return response.append("Content-Length: 0\r\n\r\n").toString();
	}
}
