/* Small replacement for the image picker library (not served here): opens PickerActivity over the images on external storage. */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class MultiImageSelector {
    private int count = 9;
    private boolean multi = true;
    private ArrayList<String> origin = new ArrayList<>();

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public void single() {
        multi = false;
    }

    public void multi() {
        multi = true;
    }

    public void count(int count) {
        this.count = count;
    }

    public void origin(ArrayList<String> images) {
        origin = images;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(PickerActivity.intent(activity, false, multi ? count : 1, origin, 0), requestCode);
    }
}
