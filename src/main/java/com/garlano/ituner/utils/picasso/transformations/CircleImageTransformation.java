/*
 * Picasso transformation that crops the image's central square into a circle with a thin white
 * ring around it. It draws onto a fresh ARGB bitmap and recycles the source, as Picasso expects
 * when a new bitmap is returned.
 */
package com.garlano.ituner.utils.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleImageTransformation implements Transformation {

    /**
     * The key is constant because every instance produces the same output.
     */
    @Override public String key() {
        return "CircleImageTransformation";
    }

    @Override public Bitmap transform(Bitmap source) {
        int size =  Math.min(source.getWidth(), source.getHeight());
        // These are the offsets of the centered square. For example, 300x200 gives size 200, x 50
        // and y 0, so the shader shifts by -50 and the middle 200 columns fill the circle.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint mPaintBorder = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        mPaintBorder.setShader(shader);
        mPaintBorder.setAntiAlias(true);
        Paint cPaint = new Paint();
        cPaint.setStyle(Paint.Style.FILL);
        cPaint.setAntiAlias(true);
        cPaint.setColor(Color.WHITE);
        float r = size / 2f;
        // white circle behind the image forms a 2px border
        canvas.drawCircle(r, r, r, cPaint);
        canvas.drawCircle(r, r, r-2, mPaintBorder);
        source.recycle();

        return output;
    }

}
