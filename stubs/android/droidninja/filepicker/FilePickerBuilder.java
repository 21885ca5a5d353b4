/* Small replacement for the document picker library (not served here): opens PickerActivity over the documents on external storage. */
package droidninja.filepicker;

import android.app.Activity;

import java.util.ArrayList;

import me.nereo.multi_image_selector.PickerActivity;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_DOC = 234;
    private int maxCount = 1;
    private int theme;
    private ArrayList<String> selectedFiles = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        this.selectedFiles = selectedFiles;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickDocument(Activity activity) {
        activity.startActivityForResult(PickerActivity.intent(activity, true, maxCount, selectedFiles, theme), REQUEST_CODE_DOC);
    }
}
