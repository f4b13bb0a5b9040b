package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.dratalin.utils.ImageUtil;

/**
 * Shows one image, given by local path or URL in the "url" extra, on a black page.
 */
public class ImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);
		new ImageUtil(getIntent().getStringExtra("url"), imageView, new int[0]);
	}
}
