/*
 * Stand-in for MultiImageSelector's picker (me.nereo.multi_image_selector.MultiImageSelectorActivity),
 * which no registry here serves: a list of the image files under the shared Pictures and DCIM
 * folders, led by a camera row when "show_camera" is set (the camera app's photo is saved as a JPEG
 * in the app's Pictures folder). The one picked image, as Tools asks for ("max_select_count" 1),
 * is returned as RESULT_OK with its path in the "select_result" string list.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MultiImageSelectorActivity extends Activity {
    private static final int TAKE_PHOTO = 1;
    private final List<File> images = new ArrayList<>();
    private boolean camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        camera = getIntent().getBooleanExtra("show_camera", false);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        List<String> rows = new ArrayList<>();
        if (camera) {
            rows.add("拍照");
        }
        for (File image : images) {
            rows.add(image.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (camera && position == 0) {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
                } else {
                    select(images.get(camera ? position - 1 : position));
                }
            }
        });
        setContentView(list);
    }

    private void collect(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file);
            } else if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                images.add(file);
            }
        }
    }

    private void select(File image) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Collections.singletonList(image.getPath()))));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return;
        }
        select(photo);
    }
}
