// Stand-in for Meta Audience Network: banner sizes.
package com.facebook.ads;

public enum AdSize {
    RECTANGLE_HEIGHT_250
}
