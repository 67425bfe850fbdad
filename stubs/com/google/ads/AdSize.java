// Stand-in for the AdMob banner SDK's ad size: only the banner size is used.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
