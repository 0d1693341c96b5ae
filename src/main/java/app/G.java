package app;

import air.pool.App;

import alib.LocalDB;
import alib.Patch;

import android.os.Bundle;

import app.ad.AD;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared state. App creates it before its onCreate, so nothing here may touch App.ins
 * until Init, which BootView calls with the boot settings.
 */
public class G {
	public Map<String, LocalDB> dbs = new HashMap<String, LocalDB>();
	/** The boot settings (asset app_logo.png): confVer, confUrlA, confUrlB, chan, appNo, gameP. */
	public HashMap boot;
	public HashMap conf;
	public String PATH_DATA;
	public String PATH_CACHE;
	public boolean isQPMode = false;
	public boolean isAd0 = false;
	public AD ad;
	public String launchAdName;
	public FirebaseAnalytics mFirebaseAnalytics;
	public long startMs;
	public int runTimes;

	public void Init(HashMap boot0) {
		boot = boot0;
		PATH_DATA = App.ins.getFilesDir().getAbsolutePath();
		PATH_CACHE = App.ins.getCacheDir().getAbsolutePath();
	}

	public String getRemoteConfUrlA() { return convertUrlVar((String) boot.get("confUrlA")); }

	public String getRemoteConfUrlB() { return convertUrlVar((String) boot.get("confUrlB")); }

	public String getChanName() { return (String) boot.get("chan"); }

	public int getAppNo() { return (Integer) boot.get("appNo"); }

	public String getCurrentGameP() { return (String) boot.get("gameP"); }

	/** Fills the URL variables as Timer does: $NO the app number, $CN the channel. */
	public String convertUrlVar(String url) {
		return url.replace("$NO", "" + getAppNo()).replace("$CN", getChanName());
	}

	/** Reports a stats event through analytics; it never throws. */
	public void noDie(String tag, String event, String info, long ms) {
		try {
			Bundle params = new Bundle();
			params.putString("tag", tag);
			params.putString("info", info);
			params.putLong("ms", ms);
			mFirebaseAnalytics.logEvent(event, params);
		} catch (Throwable t) { Patch.trace("noDie:%s", t.toString()); }
	}
}
