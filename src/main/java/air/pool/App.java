/*
 * Keeps a static reference to the running application and, at start, sets up the VK SDK and a 64
 * MiB HTTP response cache. Activities passed to addActivity are recorded so exit can flush the
 * cache, finish each of them, close every database in g.dbs and end the process.
 */
package air.pool;

import alib.LocalDB;
import alib.Patch;

import android.app.Activity;
import android.app.Application;
import android.net.http.HttpResponseCache;

import com.vk.sdk.VKSdk;

import app.G;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class App extends Application {
	public static App ins;
	public Activity currentActivity;
	public  int wantExitCount = 0;
	private List<Activity> activities = new ArrayList<Activity>();
	
	public String LinkViewCall2Param = null;
	
	public G g = new G();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so static helpers that read App.ins, and the cache path below, see this
		// instance.
		ins = this;
		//初始化VK
		try {VKSdk.initialize(this);}
		catch (Throwable t) {Patch.trace("VK initialize failed:" + t.toString());}
		//安装HTTP响应缓存
		try {HttpResponseCache.install(new File(ins.getCacheDir(), "http"), 67108864);}
		catch (IOException e) {Patch.trace("HTTP response cache installation failed:" + e.toString());}
	}

	public void addActivity(Activity a) {activities.add(a);}

	public void exit() {
		//刷新HTTP响应缓存
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) cache.flush();
		
		for (Activity a : activities)
			a.finish();
		
		// 关闭数据库
		for (Map.Entry<String, LocalDB> entry : g.dbs.entrySet()) {
			entry.getValue().close();
		}
		
		System.exit(0);
	}
	
}
