// Stand-in for the Google Mobile Ads SDK: a native ad's video controls (stand-in ads have no video).
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
