package lorlalor.voip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Sends UDP packets to the plug-in's servers on 127.0.0.1 and reads their answers. */
class Udp implements AutoCloseable
{
	private final DatagramSocket m_socket;

	Udp() throws IOException
	{
		m_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// After 300 ms with no packet, receive returns null.
		m_socket.setSoTimeout(300);
	}

	/** A packet of big-endian fields: Short, Long, and Integer for anything else. */
	static byte[] packet(Number... fields)
	{
		// 8 bytes covers the widest field, and copyOf keeps only what was written: (short)9, 0L
		// gives 10 bytes.
		ByteBuffer b = ByteBuffer.allocate(8 * fields.length);
		for ( Number field : fields )
			if ( field instanceof Short )
				b.putShort(field.shortValue());
			else if ( field instanceof Long )
				b.putLong(field.longValue());
			else
				b.putInt(field.intValue());
		return Arrays.copyOf(b.array(), b.position());
	}

	void send(int port, byte[] data) throws IOException
	{
		m_socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	/** The next packet, or null when none comes in time. */
	ByteBuffer receive() throws IOException
	{
		// 70000 bytes is more than any UDP payload, so no datagram is cut short.
		DatagramPacket packet = new DatagramPacket(new byte[70000], 70000);
		try
		{
			m_socket.receive(packet);
		}
		catch ( SocketTimeoutException e )
		{
			return null;
		}
		return ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
	}

	/** Sends until an answer comes, as the server may still be binding its port. */
	ByteBuffer request(int port, byte[] data) throws IOException
	{
		// With 20 tries of 300 ms each, it gives up after about 6 s.
		for ( int i = 0; i < 20; i++ )
		{
			send(port, data);
			ByteBuffer answer = receive();
			if ( answer != null )
				return answer;
		}
		throw new AssertionError("no answer from port " + port);
	}

	@Override
	public void close()
	{
		m_socket.close();
	}
}
