/*
 * Queues JSON strings in a private SharedPreferences file and uploads them one at a time by HTTP
 * POST, deleting each entry once the server answers 201. save stores an entry under a
 * time-and-counter key and triggers sync. sync starts one post unless a post is already running or
 * no URL has been given. After each post, onPostExecute removes the acknowledged key or waits
 * retryDelaySeconds, then clears the sending flag and calls sync again, so the queue keeps
 * draining until it is empty.
 */
package ex;

import air.pool.App;

import alib.Patch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class S {

	/**
	 * Appended to the millisecond timestamp so that two saves in the same millisecond still get
	 * different keys, such as "<millis>_3".
	 */
	private static int counter = 0;
	private static String url = null;
	private static long retryDelaySeconds = 1;
	/**
	 * Prevents parallel posts: sync sets it, and only the delayed runnable after a finished post
	 * clears it.
	 */
	private static volatile boolean sending = false;

	static void removeSaved(String k) {
		removeKey(k);
	}

	/**
	 * Until url is set, save only stores entries; this call then flushes anything saved earlier.
	 */
	public static void init (final String url0, final long delaySeconds) {
		url = url0;
		retryDelaySeconds = delaySeconds;
		sync();
	}

	private static void removeKey(String k) {
		SharedPreferences sp = App.ins.getSharedPreferences("__S__", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.remove(k);
		spe.commit();
	}

	public static void save(String json) {
		counter = counter + 1;
		SharedPreferences sp = App.ins.getSharedPreferences("__S__", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(System.currentTimeMillis() + "_" + counter, json);
		spe.commit();
		sync();
	}

	/**
	 * getAll has no defined order, so the entry sent is not necessarily the oldest one.
	 */
	public static void sync() {
		if (sending) return;
		if (url == null) return;
		SharedPreferences sp = App.ins.getSharedPreferences("__S__", Context.MODE_PRIVATE);
		Map<String, ?> keys = sp.getAll();
		if (keys == null) return;
		if (keys.size() == 0) return;
		// only the first stored entry is sent; the next one follows after the post completes
		Iterator<? extends Map.Entry<String, ?>> it = keys.entrySet().iterator();
		if (it.hasNext()) {
			Map.Entry<String, ?> entry = it.next();
			String key = entry.getKey();
			String str = (String) entry.getValue();
			sending = true;
			new PostTask().execute(url, str, key);
		}
	}

	public static class PostTask extends AsyncTask<String, Integer, String> {
		PostTask() {}

		protected void onPreExecute ()
		{

		}
		protected String doInBackground (String... params)
		{
			HttpURLConnection urlConn = null;
			try {
				//初始化数据
				String urlStr = params[0];
				String json = params[1];
				String key = params[2];

				//初始化连接
				URL url = new URL(urlStr + "?sys=1");
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Connection","Keep-Alive");
				urlConn.setConnectTimeout(15000);
				urlConn.setReadTimeout(15000);
				urlConn.setUseCaches(false);
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.connect();

				//提交数据
				DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
				out.write(json.getBytes());
				out.flush();
				out.close();

				//接收数据
				int contentLength = urlConn.getContentLength();
				// At most 128 bytes of the body are read, and the content is never used. An
				// unknown length (-1) also reads up to 128 bytes.
				if(contentLength<0||contentLength>128)
				{contentLength = 128;}
				byte[] contentByte = new byte[contentLength];
				InputStream is = urlConn.getInputStream();
				is.read(contentByte);
				is.close();

				//结束连接
				urlConn.disconnect();
				int code = urlConn.getResponseCode();

				// Any other status, or any exception, returns null, which keeps the entry for a
				// retry.
				return code == 201 ? key : null;
			} catch (Exception e) {
				return null;
			} finally {
				if (urlConn != null) urlConn.disconnect();
			}
		}
		protected void onProgressUpdate (Integer... values)
		{

		}
		/**
		 * A success reschedules with a delay of 0. sending stays true during the wait so that
		 * saves made meanwhile do not start a second post; for example, a 5-second retry delay
		 * gives a wait of 5000 ms.
		 */
		protected void onPostExecute (String result)
		{
			long delay = 0;
			if (result == null) {
				delay = retryDelaySeconds * 1000;
				Patch.trace("onPostExecute-delay");
			} else {
				S.removeSaved(result);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					sending = false;
					S.sync();
				}
			}, delay);
		}
	}
	
}
