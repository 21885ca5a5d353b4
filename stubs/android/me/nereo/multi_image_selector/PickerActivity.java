/*
 * Small replacement for the image and document pickers (not served here): lists the images in DCIM and
 * Pictures, or the documents anywhere on external storage, lets the user tick one or up to the count, and
 * returns their paths as "select_result" (images) or "SELECTED_DOCS" (documents). Views are made in code.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PickerActivity extends Activity {
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView listView;

    public static Intent intent(Context context, boolean documents, int max, ArrayList<String> selected, int theme) {
        return new Intent(context, PickerActivity.class).putExtra("documents", documents).putExtra("max", max)
                .putStringArrayListExtra("selected", selected).putExtra("theme", theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (intent.getIntExtra("theme", 0) != 0) {
            setTheme(intent.getIntExtra("theme", 0));
        }
        super.onCreate(savedInstanceState);
        final boolean documents = intent.getBooleanExtra("documents", false);
        final int max = intent.getIntExtra("max", 1);
        if (documents) {
            collect(Environment.getExternalStorageDirectory(), DOCUMENT_TYPES);
        } else {
            collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), IMAGE_TYPES);
            collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_TYPES);
        }
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        listView = new ListView(this);
        listView.setChoiceMode(max == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, max == 1 ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, names));
        ArrayList<String> selected = intent.getStringArrayListExtra("selected");
        for (int i = 0; i < paths.size(); i++) {
            listView.setItemChecked(i, selected != null && selected.contains(paths.get(i)));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > max) {
                    listView.setItemChecked(position, false);
                }
            }
        });

        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < paths.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        result.add(paths.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(documents ? "SELECTED_DOCS" : "select_result", result));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(okButton);
        setContentView(layout);
    }

    private void collect(File dir, List<String> types) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                collect(file, types);
            } else if (types.contains(name.substring(name.lastIndexOf('.') + 1))) {
                paths.add(file.getPath());
            }
        }
    }
}
