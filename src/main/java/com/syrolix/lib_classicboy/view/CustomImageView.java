/*
 * Clips drawing to a rounded rectangle covering the whole view, with a 10-unit corner radius,
 * before drawing the image.
 */
package com.syrolix.lib_classicboy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CustomImageView extends AppCompatImageView {
    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 创建一个圆角矩形的路径
        Path path = new Path();
        // The path is rebuilt on every draw, so the clip follows the view's current size.
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        float cornerRadius = 10.0f; // 设置圆角的半径
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);

        // 设置剪切路径
        canvas.clipPath(path);

        // 继续绘制图像
        super.onDraw(canvas);
    }
}
