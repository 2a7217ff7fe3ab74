/*
 * Starts one voip plug-in with its SIP server on PORT and checks that REGISTER, INVITE and BYE
 * each get a 200 OK carrying the request's Call-ID and CSeq, a received= on the Via and a tag on
 * the To, while ACK gets no answer. One test sends UDP datagrams and the other sends everything
 * over one TCP connection. Both tests share the plug-in that start creates before any test and
 * stop shuts down after all of them.
 */
package lorlalor.voip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import myspeedserver.server.KeyValueLine;

class SIPServerTest
{
	/**
	 * The plug-in gets this as voipsipport, and the tests reach its SIP server here over both UDP
	 * and TCP.
	 */
	private static final int PORT = 21102;
	private static final String BODY = "v=0\r\n";

	private static voip s_plugin;

	@BeforeAll
	static void start()
	{
		// The config line has to be set before startup and startServer, since it is what names the
		// port the tests then use.
		s_plugin = new voip();
		s_plugin.setServerConfig(new KeyValueLine("voipsipport=" + PORT));
		s_plugin.startup();
		s_plugin.startServer();
	}

	@AfterAll
	static void stop()
	{
		s_plugin.shutdown();
	}

	/**
	 * Only INVITE carries a body, the 5-byte BODY, so its Content-Length is 5 and every other
	 * request's is 0. The branch joins the call ID and CSeq, for example z9hG4bKcall-u2 for the
	 * UDP BYE. The To header has no tag, so any tag in the answer must come from the server.
	 */
	private static String request(String transport, String method, String callID, int cseq)
	{
		String body = method.equals("INVITE") ? BODY : "";
		return method + " sip:service@127.0.0.1:" + PORT + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/" + transport + " 127.0.0.1:5061;branch=z9hG4bK" + callID + cseq + "\r\n"
			+ "From: <sip:tester@127.0.0.1>;tag=100\r\n"
			+ "To: <sip:service@127.0.0.1>\r\n"
			+ "Call-ID: " + callID + "\r\n"
			+ "CSeq: " + cseq + " " + method + "\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	private static void assertOK(String response, String method, String callID, int cseq)
	{
		assertTrue(response.startsWith("SIP/2.0 200 OK\r\n"), response);
		assertTrue(response.contains("\r\nCall-ID: " + callID + "\r\n"), response);
		assertTrue(response.contains("\r\nCSeq: " + cseq + " " + method + "\r\n"), response);
		assertTrue(response.contains(";received=127.0.0.1\r\n"), response);
		assertTrue(response.matches("(?s).*\r\nTo: <sip:service@127.0.0.1>;tag=\\w+\r\n.*"), response);
		assertTrue(response.endsWith("\r\nContent-Length: 0\r\n\r\n"), response);
	}

	@Test
	void answersEachRequestButAckOverUdp() throws Exception
	{
		try ( Udp udp = new Udp() )
		{
			// Only the first request retries until it gets an answer, because the server may still
			// be binding its port. Once that answer has come, single sends are enough.
			ByteBuffer register = udp.request(PORT, request("UDP", "REGISTER", "reg-u", 1).getBytes(StandardCharsets.UTF_8));
			assertOK(StandardCharsets.UTF_8.decode(register).toString(), "REGISTER", "reg-u", 1);
			udp.send(PORT, request("UDP", "INVITE", "call-u", 1).getBytes(StandardCharsets.UTF_8));
			assertOK(StandardCharsets.UTF_8.decode(udp.receive()).toString(), "INVITE", "call-u", 1);
			udp.send(PORT, request("UDP", "ACK", "call-u", 1).getBytes(StandardCharsets.UTF_8));
			// Udp.receive gives null after its 300 ms timeout, which is how the test checks that
			// ACK got no answer.
			assertNull(udp.receive());
			udp.send(PORT, request("UDP", "BYE", "call-u", 2).getBytes(StandardCharsets.UTF_8));
			assertOK(StandardCharsets.UTF_8.decode(udp.receive()).toString(), "BYE", "call-u", 2);
		}
	}

	/**
	 * readLine strips the line ends, so they are added back, along with the closing empty line
	 * that assertOK's endsWith check needs.
	 */
	private static String readResponse(BufferedReader in) throws Exception
	{
		StringBuilder response = new StringBuilder();
		String line;
		while ( (line = in.readLine()) != null && !line.isEmpty() )
			response.append(line).append("\r\n");
		return response.append("\r\n").toString();
	}

	@Test
	void answersEachRequestButAckOnOneTcpConnection() throws Exception
	{
		Socket socket = null;
		// Tries to connect up to 21 times, 100 ms apart, before giving up with the last
		// ConnectException.
		for ( int i = 0; socket == null; i++ )
			try
			{
				socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
			}
			catch ( java.net.ConnectException e )
			{
				if ( i == 20 )
					throw e;
				Thread.sleep(100);
			}
		try ( Socket s = socket )
		{
			// All four requests go out in one write, so the server has to split them itself. It
			// finds each header block by its empty line and skips the INVITE's 5-byte body by its
			// Content-Length; otherwise that body would be read as the start of the ACK. Only
			// three answers are read because ACK gets none, so BYE's answer comes straight after
			// INVITE's.
			s.getOutputStream().write((request("TCP", "REGISTER", "reg-t", 1) + request("TCP", "INVITE", "call-t", 1)
				+ request("TCP", "ACK", "call-t", 1) + request("TCP", "BYE", "call-t", 2)).getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			assertOK(readResponse(in), "REGISTER", "reg-t", 1);
			assertOK(readResponse(in), "INVITE", "call-t", 1);
			assertOK(readResponse(in), "BYE", "call-t", 2);
		}
	}
}
