package com.belralor.com;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

/** A class that encapsulates the tedious bits of rendering legible, bordered text onto a canvas. */
public class TextRenderer {
  private final Paint fillPaint = new Paint();
  private final Paint strokePaint;

  private final float textSize;

  /**
   * Creates a bordered text object with a white interior, and a black exterior with
   * the specified text size.
   *
   * @param textSize text size in pixels
   */
  public TextRenderer(float textSize) {
    this(Color.WHITE, Color.BLACK, textSize);
  }

  /**
   * Creates a bordered text object with the specified interior and exterior colors and text size.
   *
   * @param interiorColor the interior text color
   * @param exteriorColor the exterior text color
   * @param textSize text size in pixels
   */
  public TextRenderer(
      final int interiorColor, final int exteriorColor, final float textSize) {
    fillPaint.setTextSize(textSize);
    fillPaint.setColor(interiorColor);
    fillPaint.setStyle(Style.FILL);
    fillPaint.setAntiAlias(false);
    fillPaint.setAlpha(255);

    strokePaint = new Paint();
    strokePaint.setTextSize(textSize);
    strokePaint.setColor(exteriorColor);
    strokePaint.setStyle(Style.FILL_AND_STROKE);
    // Stroke width is an eighth of the text size: 24px text gives a 3px outline.
    strokePaint.setStrokeWidth(textSize / 8);
    strokePaint.setAntiAlias(false);
    strokePaint.setAlpha(255);

    this.textSize = textSize;
  }

  public void drawLabel(final Canvas canvas, final float posX, final float posY, final String text) {
    // The stroke is drawn first and the fill on top. The fill then covers the inner part of the
    // outline and leaves a border around each glyph.
    canvas.drawText(text, posX, posY, strokePaint);
    canvas.drawText(text, posX, posY, fillPaint);
  }

  public void drawLabel(final Canvas canvas, final float posX, final float posY, final String text, Paint backgroundPaint) {
    float labelTextSize = strokePaint.getTextSize();
    // Copying backgroundPaint leaves the caller's paint unchanged. The copy is forced to FILL at
    // alpha 160 of 255.
    Paint background = new Paint(backgroundPaint);
    background.setStyle(Paint.Style.FILL);
    background.setAlpha(160);
    int labelHeight = (int)labelTextSize;
    float width = strokePaint.measureText(text);
    canvas.drawRect(posX, posY+labelHeight, posX + width, posY, background);
    drawLabel(canvas, posX, posY + labelHeight, text);
  }

  public void setTypeface(Typeface typeface) {
    fillPaint.setTypeface(typeface);
    strokePaint.setTypeface(typeface);
  }


}
