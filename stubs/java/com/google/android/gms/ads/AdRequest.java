// Stand-in for a Google Mobile Ads request (play-services-ads); it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** The code reported when no ad is served, as here, where there is no ad server. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
