// Stand-in for the AdMob banner SDK's ad request: it holds nothing.
package com.google.ads;

public class AdRequest {
}
