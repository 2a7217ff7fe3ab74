// Stand-in for the host server's HTTP response: the host writes the status, type and body.
package myspeedserver.server;

import java.nio.charset.StandardCharsets;

public class HttpResponse
{
	public int status;
	public String contentType;
	public byte[] body;
	/** Set by a plug-in to hand the host a permission result instead of a page. */
	public int bytesWritten;

	public HttpResponse()
	{
		this(200, null, new byte[0]);
	}

	public HttpResponse(int status)
	{
		this(status, null, new byte[0]);
	}

	public HttpResponse(int status, String contentType, String body)
	{
		this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public HttpResponse(int status, String contentType, byte[] body)
	{
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}
}
