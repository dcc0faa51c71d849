/*
 * Starts the main activity from the same intent Android's launcher would use, prints every visible
 * non-empty text of the dashboard in tree order, and renders the whole scrollable dashboard into a
 * PNG. The activity is fully set up before its content is taken apart. The screen is then measured
 * and laid out again at its full height before it is drawn.
 */
package br.com.lanvevo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens the dashboard as Android's launcher would, prints the texts
 * of the screen in order and saves the screen as target/dashboard.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void dashboard() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.lanvevo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The content frame's first child is taken to be the ScrollView, and its single child is
        // the dashboard; these casts fail if that layout changes.
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View screen = scroll.getChildAt(0);
        print(screen);
        // Width is fixed to the scroll view's but height is left unspecified, so the dashboard
        // takes its full content height rather than the visible part, and the bitmap below gets
        // that size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(scroll.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled before drawing so areas the views leave transparent come out opaque
        // in the file.
        canvas.drawColor(0xFF0C1723);
        screen.draw(canvas);
        try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em target/dashboard.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children, so texts inside
        // hidden sections are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
