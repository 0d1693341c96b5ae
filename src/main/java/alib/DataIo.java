/*
 * Gathers byte and text helpers: reading files and packaged assets, writing files, HTTP downloads,
 * UTF-8 and JSON conversion, a reversible Base64 variant, an in-place XOR pass over the ends of a
 * byte array, and MD5 hex digests. The file and asset methods catch every Throwable, log it
 * through Patch.trace and return null or nothing, while the download methods pass IOException up
 * to the caller. JSON comes back as HashMap and Object[] trees rather than org.json objects.
 */
package alib;

import air.pool.App;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataIo
{
	//===================================
	//==========  FILE TO Bin ===========
	//===================================
	public static byte[] fileToBin(File f)
	{
		if (!f.exists()) return null;
		byte[] data;
		try
		{
			FileInputStream in = new FileInputStream(f);
			// The buffer is sized from available(); once offset reaches len the read asks for zero
			// bytes, gets 0 and the loop ends, as it also does at end of file.
			int len = in.available();
			data = new byte[len];
			int offset = 0, readCount;
			for (;;)
			{
				readCount = in.read(data, offset, len - offset);
				if (readCount <= 0) break;
				offset += readCount;
			}
			in.close();
		}
		catch (Throwable t) {Patch.trace("fileToBin:%s", t.toString());return null;}
		return data;
	}
	
	public static String fileToUtf8(File f)
	{
		byte[] data;
		return (data = fileToBin(f)) == null ? null : binToUtf8(data);
	}
	
	//===================================
	//==========  ASSET TO BIN ==========
	//===================================
	public static byte[] assetToBin(String pathAndName)
	{
		byte[] data;
		// Same fill loop as fileToBin, over a stream opened from the application's assets through
		// App.ins.
		try (InputStream in = App.ins.getResources().getAssets().open(pathAndName))
		{
			int len = in.available();
			data = new byte[len];
			int offset = 0, readCount;
			for (;;)
			{
				readCount = in.read(data, offset, len - offset);
				if (readCount <= 0) break;
				offset += readCount;
			}
		}
		catch (Throwable t) {Patch.trace("assetToBin:%s", t.toString());return null;}
		return data;
	}
	
	public static void assetToFile(String assetPathAndName, File file)
	{
		try
		{
			// Parent directories are made only when the target does not exist yet;
			// FileOutputStream then creates or truncates the file.
			if (!file.exists())
			{
				File parent = file.getParentFile();
				if (!parent.exists()) parent.mkdirs();
			}
			
			FileOutputStream out = new FileOutputStream(file);
			try (out; InputStream in = App.ins.getResources().getAssets().open(assetPathAndName))
			{
			byte[] buf = new byte[1024 * 4];
			int readCount;
			while ((readCount = in.read(buf)) > 0) out.write(buf, 0, readCount);
			}
		}
		catch (Throwable t) {Patch.trace("assetToFile:%s", t.toString());}
	}
	
	public static String assetToUtf8(String pathAndName)
	{
		byte[] data;
		return (data = assetToBin(pathAndName)) == null ? null : binToUtf8(data);
	}
	
	//===================================
	//==========  URL TO BIN ============
	//===================================
	public static byte[] urlToBin(String url, boolean canCompress,
			int connTimeoutMs, int readTimeOutMs, int timeLimitMs)
			throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bytes are returned only when download reports a complete body; an incomplete one
		// gives null.
		if (download(out, url, null, canCompress,
				connTimeoutMs, readTimeOutMs, timeLimitMs))
			return out.toByteArray();
		else return null; 
	}
	
	//===================================
	//==========  URL TO FILE ===========
	//===================================
	public static boolean urlToFile(File file, String url, boolean canCompress)
			throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
		// Zero timeouts and time limit mean the connection's defaults and no cap on total read
		// time.
		if (download(out, url, null, canCompress,
				0, 0, 0))
			return true;
		else return false;
		}
	}
	
	public static boolean urlToFile(File file, String url,
			DataIoListener listener, boolean canCompress,
			int connTimeoutMs, int readTimeOutMs, int timeLimitMs)
			throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
		if (download(out, url, listener, canCompress,
				connTimeoutMs, readTimeOutMs, timeLimitMs))
			return true;
		else return false;
		}
	}
	
	private static boolean download(OutputStream out, String url, 
			DataIoListener listener, boolean canCompress,
			int connTimeoutMs, int readTimeOutMs, int timeLimitMs)
			throws IOException
	{
		URL _url = new URL(url);
		HttpURLConnection urlConn = (HttpURLConnection) _url.openConnection();
		try
		{
		urlConn.setUseCaches(false);
		if ((connTimeoutMs != 0)) urlConn.setConnectTimeout(connTimeoutMs);
		if ((readTimeOutMs != 0)) urlConn.setReadTimeout(readTimeOutMs);
		// Without canCompress the request asks for identity encoding, so the body arrives
		// uncompressed.
		if (canCompress != true)urlConn.setRequestProperty("Accept-Encoding", "identity");
		urlConn.connect();
		if (listener != null)
		{
			// The response code is stored on the listener before any reading; getInputStream below
			// throws IOException for error statuses.
			listener.code = urlConn.getResponseCode();
		}
		int total = urlConn.getContentLength();
		InputStream in;
		in = urlConn.getInputStream();
		final int bufSize = 1024 * 1024 - 1;
		byte[] buf = new byte[bufSize];
		long startMs = 0;
		long spendMs = 0;
		int readBytes = 0;
		for (;;)
		{
			// The time limit counts only the time spent inside each read-and-write step, summed in
			// spendMs; once the sum passes timeLimitMs the loop stops early.
			if (timeLimitMs != 0)
				startMs = System.currentTimeMillis();
			int bytes = in.read(buf);
			if (bytes <= 0)
				break;
			out.write(buf, 0, bytes);
			readBytes += bytes;
			if (listener != null)
				listener.onLoading(readBytes, total);
			if (timeLimitMs != 0)
			{
				spendMs += (System.currentTimeMillis() - startMs);
				if (spendMs > timeLimitMs)
					break;
			}
		}
		in.close();
		// With a known length the result is true only if every byte arrived, so 500 of 1000 bytes
		// gives false; when the server sends no length (-1) the bytes read are compared with
		// themselves and any finished loop gives true.
		if ((total == -1 ? readBytes : total) != readBytes)
			return false;
		else
			return true;
		}
		finally {urlConn.disconnect();}
	}
	
	//===================================
	//=========== BIN TO FILE ===========
	//===================================
	public static void binToFile(byte[] data, File file)
	{
		try
		{
			if (!file.exists())
			{
				File parent = file.getParentFile();
				if (!parent.exists()) parent.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			if (data != null) out.write(data);
			out.close();
		}
		catch (Throwable t) {Patch.trace("binToFile:%s", t.toString());}
	}
	
	//===================================
	//=========== UTF8 TO FILE ==========
	//===================================
	public static void utf8ToFile(String str, File file)
	{
		binToFile(utf8ToBin(str), file);
	}

	//===================================
	//= TUTF8 <--> OBJ (HashMap/Array) ==
	//===================================
	public static byte[] utf8ToBin(String str)
	{
		try {return str.getBytes("UTF-8");}
		catch (Throwable t) {}
		return null;
	}

	public static String binToUtf8(byte[] data)
	{
		if (data == null) return null;
		try { return new String(data, "UTF-8");}
		catch (Throwable t) {}
		return null;
	}
	
	public static Object jsonStrToObj(String jsonStr) throws JSONException
	{
		Object obj = null;
		if (jsonStr != null && !jsonStr.isEmpty())
		{//去掉 // 注释
			jsonStr = jsonStr.replaceAll("\\s+//.*", "");
			if (jsonStr.charAt(0) == '{')
				obj = jsonToMap(new JSONObject(jsonStr));
			else
				obj = jsonToArray(new JSONArray(jsonStr));
		}
		 return obj;
	}
	
	public static String objToJsonStr(Object obj)
	{//只能是HashMap，不是Array了
		// obj must be a Map; an Object[] fails this cast.
		return new JSONObject((Map<?,?>) obj).toString();
	}
	
	//////////////////////////////////////////////////////////
	private static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException
    {
        HashMap<String, Object> retMap = new HashMap<String, Object>();

        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) 
        {
            String key = keysItr.next();
            Object value = json.get(key);
            
            // Nested objects and arrays are converted recursively, so the whole tree holds only
            // HashMap, Object[] and JSON scalar values.
            if (value instanceof JSONArray) value = jsonToArray((JSONArray) value);   
            else if (value instanceof JSONObject) value = jsonToMap((JSONObject) value);
            retMap.put(key, value);
        }
        return retMap;
    }
	
	private static Object[] jsonToArray(JSONArray json) throws JSONException
    {
        ArrayList<Object> retArray = new ArrayList<Object>();
        for(int i = 0; i < json.length(); i++)
        {
            Object value = json.get(i);
            if (value instanceof JSONArray) value = jsonToArray((JSONArray) value);
            else if (value instanceof JSONObject) value = jsonToMap((JSONObject) value);
            retArray.add(value);
        }
        
        return retArray.toArray();
    }
	
	//===================================
	//==== BASE64 (+ FIRST/LASH FIX) ====
	//===================================
	public static String encodeBase64(String str)
	{
		if (str == null) return null;
		// The encoded form is Base64 of the UTF-8 bytes, reversed, then rotated left by a fifth of
		// its length: for 10 characters offset is 2 and the first 2 move to the end.
		str = binToUtf8(Base64.encode(utf8ToBin(str), Base64.DEFAULT));
		str = new StringBuffer(str).reverse().toString();
		int offset = str.length() / 5;
		return str.substring(offset) + str.substring(0, offset);
	}
	
	public static String decodeBase64(String str)
	{
		if (str == null || str.isEmpty()) return null;
		// Undoes the rotation by moving the last length/5 characters back to the front: for 10
		// characters offset becomes 8, and substring(8) plus substring(0,8) restores the order
		// before reversing and decoding.
		int offset = str.length();
		offset -= (offset / 5);
		str = str.substring(offset) + str.substring(0, offset);
		return binToUtf8(Base64.decode(
				new StringBuffer(str).reverse().toString(), Base64.DEFAULT));
	}
	
	//===================================
	//=======  ENCODE/DECODE BIN ========
	//===================================
	public static byte[] encodeOrDecodeBin(byte[] data)
	{
	    if (data == null) return data;
	    int len = data.length;
	    byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	    int keyCount = key.length;
	    
        // XOR with the same key bytes is its own inverse, so one call encodes and a second call on
        // the result decodes. The given array is changed in place, touching the first 128 and the
        // last 128 bytes, each with the key byte at its absolute position modulo the key length.
        for (int i = 0; i < 128; i++)
            data[i] ^= key[i % keyCount];
        
        for (int i = 0, i2; i < 128; i++)
        {
            i2 = len - i - 1;
            data[i2] ^= key[i2 % keyCount];
        }
        
        return data;
	}

	//===================================
	//============== MD5 ================
	//===================================
	public static String getHexMd5ByStream(InputStream ins)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[4096];
			while (true)
			{
				int len = ins.read(buf);
				if (len == -1) break;
				digest.update(buf, 0, len);
			}
			byte[] md5Buf = digest.digest();
			StringBuilder sb = new StringBuilder(md5Buf.length * 2);
			for (byte b:md5Buf)
			{
				// Masking with 0xFF gives 0 to 255, and values below 16 get a leading zero so
				// every byte is two hex digits, e.g. 10 becomes 0a.
				int _b =b & 0XFF;
				if (_b < 0X10) sb.append("0");
				sb.append(Integer.toHexString(_b));
			}
			return sb.toString().toLowerCase();
		}
		catch (Throwable t) {return "";}
	}
	
	public static String getHexMd5ByFile(File file)
	{
		// Returns null when the file cannot be opened, but an empty string when reading or hashing
		// fails.
		try (FileInputStream in = new FileInputStream(file)) {return getHexMd5ByStream(in);}
		catch (Throwable t) {}
		return null;
	}
	
	public static String getHexMd5ByString(String str)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, which on Android is UTF-8.
			byte[] md5Buf = digest.digest(str.getBytes());
			StringBuilder sb = new StringBuilder(md5Buf.length * 2);
			for (byte b:md5Buf)
			{
				int _b =b & 0XFF;
				if (_b < 0X10) sb.append("0");
				sb.append(Integer.toHexString(_b));
			}
			return sb.toString().toLowerCase();
		}
		catch (Throwable t) {return "";}
	}
}
