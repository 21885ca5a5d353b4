/* Stand-in for the social share service (not served here): an image to share; ShareAction sends no image. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
