package ch.dorlevan.nxdroid.core.http;

/**
 * Plain result holder. A statusCode of 0 and a null body mean no reply was read.
 */
public final class HttpResponse {
	public int statusCode;
	public String body;
	public int ttl = 0; // Value of the TTL response header
}
