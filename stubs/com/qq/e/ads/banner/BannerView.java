// Stand-in for the GDT ad SDK's banner (an ad service, not rebuilt): a plain view.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.view.View;

public class BannerView extends View {
	public BannerView(Activity activity) { super(activity); }

	public void loadAD() {}
}
