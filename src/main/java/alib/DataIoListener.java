package alib;

/**
 * Told of a download's progress. DataIo.download sets code to the HTTP response code.
 */
public abstract class DataIoListener
{
	public int code;

	/** Called after each block: bytes read so far, and the Content-Length (-1 when unknown). */
	public abstract void onLoading(int read, int size);
}
