// Stand-in for uCrop's UCropActivity: crops the input image to the chosen ratio, centred, and writes a JPEG to the output Uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final int MAX_SIDE = 2048;
    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        try {
            cropped = crop(decode(input), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f),
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cropped == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(cropped);
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> save(intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private Bitmap decode(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    static Bitmap crop(Bitmap source, float ratioX, float ratioY) {
        if (source == null || ratioX <= 0f || ratioY <= 0f) return source;
        int width = source.getWidth();
        int height = source.getHeight();
        if (width * ratioY > height * ratioX) width = Math.round(height * ratioX / ratioY);
        else height = Math.round(width * ratioY / ratioX);
        return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
    }

    private void save(Uri output) {
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
