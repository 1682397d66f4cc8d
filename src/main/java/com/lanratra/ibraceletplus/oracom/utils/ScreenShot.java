/*
 * Captures the activity's current window by drawing its decor view into an ARGB_8888 bitmap. It
 * writes the bitmap as screenshot.png in the directory that SysUtils.createSDCardDir returns, then
 * hands the file URI to a send chooser. If the directory is unavailable or the write fails, the
 * call returns silently and nothing is shared.
 */
package com.lanratra.ibraceletplus.oracom.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

public class ScreenShot {
    /** Saves the activity's window as a PNG and offers it to the share chooser, with text if any. */
    public static void share(Activity activity, String text) {
        String dir = SysUtils.createSDCardDir(CommonAttributes.P_IMAGE_PATH);
        // An empty path means storage is not mounted or the directory could not be made, so no
        // bitmap is drawn at all.
        if (dir.length() == 0) {
            return;
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file name is fixed, so each share overwrites the previous screenshot before the
        // chooser reads it.
        File file = new File(dir, "screenshot.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
