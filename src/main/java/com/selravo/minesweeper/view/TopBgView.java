/*
 * Draws a frame of 25-pixel bitmap tiles around the view's edges. The constructor decodes six tile
 * images and sets up a solid fill paint. Each measure pass records the offered size and rescales
 * the tiles. Drawing then tiles the top and bottom edges and both sides, places the four corner
 * pieces, and fills a 4-pixel strip at the left and right edges.
 */
package com.selravo.minesweeper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selravo.minesweeper.R;

/**
 * the custom view drawing the border frame of the top panel
 *
 */

public class TopBgView extends View {

  private Paint borderPaint;
  private int width, height;
  private Bitmap horizontalTopBorder, verticalBorder, topLeftBorder, topRightBorder,
          jointTlBorder, jointTrBorder;

  public TopBgView(Context context, AttributeSet attrs) {
    super(context, attrs);
    borderPaint = new Paint();
    borderPaint.setColor(Color.parseColor("#0054e3"));
    borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    initDrawables();
  }

  private void initDrawables() {
    verticalBorder = BitmapFactory.decodeResource(getResources(), R.drawable.borderlr);
    topLeftBorder = BitmapFactory.decodeResource(getResources(), R.drawable.bordertl);
    topRightBorder = BitmapFactory.decodeResource(getResources(), R.drawable.bordertr);
    horizontalTopBorder = BitmapFactory.decodeResource(getResources(), R.drawable.bordertb);
    jointTlBorder = BitmapFactory.decodeResource(getResources(), R.drawable.borderjointl);
    jointTrBorder = BitmapFactory.decodeResource(getResources(), R.drawable.borderjointr);
  }

  private void scaleDrawables() {
    // Every measure pass replaces each tile with a 25 by 25 copy without filtering, because all
    // drawing offsets below assume that tile size.
    verticalBorder = Bitmap.createScaledBitmap(verticalBorder, 25, 25, false);
    horizontalTopBorder = Bitmap.createScaledBitmap(horizontalTopBorder, 25, 25, false);
    topLeftBorder = Bitmap.createScaledBitmap(topLeftBorder, 25, 25, false);
    topRightBorder = Bitmap.createScaledBitmap(topRightBorder, 25, 25, false);
    jointTlBorder = Bitmap.createScaledBitmap(jointTlBorder, 25, 25, false);
    jointTrBorder = Bitmap.createScaledBitmap(jointTrBorder, 25, 25, false);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The offered size is used whatever the spec's mode, so the view takes all the space its
    // parent allows.
    height = MeasureSpec.getSize(heightMeasureSpec);
    width = MeasureSpec.getSize(widthMeasureSpec);
    scaleDrawables();
    this.setMeasuredDimension(width, height);
  }



  /**
   * called after the view has been measured to draw it
   *
   * @param canvas the canvas to draw the view on
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // Top and bottom tiles start at x=21 and stop before the right corner. For a width of 300 they
    // start at 21, 46, and so on up to 246, so the last tile ends at 271, where the right corner
    // begins.
    for (int i = 21; i < width-25-4; i += 25) {
      canvas.drawBitmap(horizontalTopBorder, i, 0, null);
      canvas.drawBitmap(horizontalTopBorder, i, height - 25, null);
    }
    // Side tiles fill only the gap between the top corner row and the bottom joint row. For a
    // height of 100, tiles start at 25 and 50, ending at 75, where the joints sit.
    for (int i = 25; i < height-25; i += 25) {
      canvas.drawBitmap(verticalBorder, 4, i, null);
      canvas.drawBitmap(verticalBorder, width - 25 - 4, i, null);
    }
    // Corners are drawn after the edge tiles, so they cover any tile that overlaps them.
    canvas.drawBitmap(topLeftBorder, 4, 0, null);
    canvas.drawBitmap(topRightBorder, width - 25 - 4, 0, null);
    canvas.drawBitmap(jointTlBorder, 4, height - 25, null);
    canvas.drawBitmap(jointTrBorder, width - 25 - 4, height - 25, null);
    // These strips fill the 4 pixels outside the tiled frame, which spans from x=4 to width-4.
    canvas.drawRect(0, 0, 4, height, borderPaint);
    canvas.drawRect(width - 4, 0, width, height, borderPaint);
  }

}
