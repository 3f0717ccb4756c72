/*
 * Draws a non-negative count as three equal-width digit images side by side. Each digit drawable
 * is rendered once into a bitmap one cell in size. The cell height is the view height, and its
 * width follows the aspect ratio of the time drawable. The XML constructor leaves the bitmaps
 * empty and onMeasure fills them, while the font-size constructor builds them at once; onMeasure
 * rebuilds them whenever the view is measured. setCounter, incCounter and decCounter change count
 * and invalidate, so onDraw paints the new digits.
 */
package com.selravo.minesweeper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selravo.minesweeper.R;

public class CounterView extends View {

    private int height;
    private int width;
    private int count = 0;
    private Drawable[] numbers;
    private Bitmap[] bitmaps;
    private Paint paint;
    /**
     * Number of digit cells across the view; both the font-size constructor and onMeasure set
     * width to one cell's width times this.
     */
    private int MAX_DIGITS = 3;

    public CounterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        numbers = new Drawable[10];
        numbers[0] = this.getResources().getDrawable(R.drawable.time0);
        numbers[1] = this.getResources().getDrawable(R.drawable.time1);
        numbers[2] = this.getResources().getDrawable(R.drawable.time2);
        numbers[3] = this.getResources().getDrawable(R.drawable.time3);
        numbers[4] = this.getResources().getDrawable(R.drawable.time4);
        numbers[5] = this.getResources().getDrawable(R.drawable.time5);
        numbers[6] = this.getResources().getDrawable(R.drawable.time6);
        numbers[7] = this.getResources().getDrawable(R.drawable.time7);
        numbers[8] = this.getResources().getDrawable(R.drawable.time8);
        numbers[9] = this.getResources().getDrawable(R.drawable.time9);


        // Only allocated here: the ten bitmaps stay null until onMeasure builds them, because
        // height and width are not yet known.
        bitmaps = new Bitmap[10];
        paint = new Paint();
    }

    public CounterView(Context context, int fontSize) {
        super(context);

        height = fontSize;

        Drawable timeDrawable = this.getResources().getDrawable(R.drawable.time);
        int originalHeight = timeDrawable.getIntrinsicHeight();
        int originalWidth = timeDrawable.getIntrinsicWidth();
        float ratio = (float)originalWidth/(float)originalHeight;

        // The width comes from the aspect ratio of the time drawable. For a 10x20 drawable and
        // fontSize 40, the ratio is 0.5, so the width is (int)(40*0.5)*3 = 60.
        width = (int)(height*ratio)*MAX_DIGITS;

        numbers = new Drawable[10];
        numbers[0] = this.getResources().getDrawable(R.drawable.time0);
        numbers[1] = this.getResources().getDrawable(R.drawable.time1);
        numbers[2] = this.getResources().getDrawable(R.drawable.time2);
        numbers[3] = this.getResources().getDrawable(R.drawable.time3);
        numbers[4] = this.getResources().getDrawable(R.drawable.time4);
        numbers[5] = this.getResources().getDrawable(R.drawable.time5);
        numbers[6] = this.getResources().getDrawable(R.drawable.time6);
        numbers[7] = this.getResources().getDrawable(R.drawable.time7);
        numbers[8] = this.getResources().getDrawable(R.drawable.time8);
        numbers[9] = this.getResources().getDrawable(R.drawable.time9);

        bitmaps = new Bitmap[10];

        // Built after width and height are set, because each bitmap takes its size from them.
        for(int i=0; i < 10; i++) {
            bitmaps[i] = getNumberBitMap(i);
        }

        paint = new Paint();
    }

    /**
     * Renders one digit drawable into a new bitmap one cell wide and height tall, for example
     * 20x40 for width 60 and height 40; returns null for digits outside 0 to 9.
     */
    private Bitmap getNumberBitMap(int number) {
        if(number > 9 || number < 0) return null;

        Drawable drawable = numbers[number];

        Bitmap bitmap = Bitmap.createBitmap(width/MAX_DIGITS, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width/MAX_DIGITS, height);
        drawable.draw(canvas);

        return bitmap;
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // %03d pads the count to three characters, so 7 becomes "007". Like the board's mines
        // counter, a count below zero shows as 000: there is no minus digit.
        char[] digits = String.format("%03d", Math.max(count, 0)).toCharArray();
        for(int i=0; i < digits.length; i++) {
            Bitmap bitmap = bitmaps[Character.digit(digits[i], 10)];
            // Each digit is drawn at the top edge and shifted one cell per index: with width 60
            // and three digits, x is 0, 20 and 40.
            canvas.drawBitmap(bitmap, ((width/digits.length)*i), 0, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width from the spec is replaced just below, so only the height given by the parent
        // decides the view's size.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        Drawable timeDrawable = this.getResources().getDrawable(R.drawable.time);
        int originalHeight = timeDrawable.getIntrinsicHeight();
        int originalWidth = timeDrawable.getIntrinsicWidth();
        float ratio = (float)originalWidth/(float)originalHeight;

        width = (int)(height*ratio)*MAX_DIGITS;

        // Rebuilt on every measure so the bitmaps match the new height; the earlier bitmaps are
        // replaced.
        for(int i=0; i < 10; i++) {
            bitmaps[i] = getNumberBitMap(i);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * invalidate makes the view redraw with the new count.
     */
    public void setCounter(int count) {
        this.count = count;
        invalidate();
    }

    public void incCounter() {
        this.count++;
        invalidate();
    }

    /**
     * The count may go below zero here; onDraw still shows 000 for such values.
     */
    public void decCounter() {
        this.count--;
        invalidate();
    }

    public int getCounter() {
        return count;
    }

    /**
     * Returns the height last set by the font-size constructor or onMeasure; with the XML
     * constructor it is zero until the view is measured.
     */
    public int getExpectedHeight() {
        return height;
    }

    public int getExpectedWidth() {
        return width;
    }
}
