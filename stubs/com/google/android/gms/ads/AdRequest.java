// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a request carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) { return this; }

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) { return this; }

		public AdRequest build() { return new AdRequest(); }
	}
}
