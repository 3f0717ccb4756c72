/*
 * Shows one of five face images as its own background and keeps track of which one is shown. The
 * five drawables are loaded once in the XML constructor and reused afterward. The named setters
 * and setFaces each set the faces field and swap the background together, so getFaces reports the
 * face on screen. The starting image comes from the layout's styleable attribute, while faces
 * starts as SMILE whatever that image is.
 */
package com.selravo.minesweeper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selravo.minesweeper.R;

/**
 * Faces button view
 *
 */
public class FacesButton extends View {

    /**
     * The five faces, each matching one preloaded drawable.
     */
    public static enum Faces {
        SMILE, OOH, DEAD, WIN, CLOCK
    };

    private Drawable facesmile;
    private Drawable faceooh;
    private Drawable facedead;
    private Drawable facewin;
    private Drawable faceclock;

    private Faces faces = Faces.SMILE;

    public FacesButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        facesmile = getResources().getDrawable(R.drawable.facesmile);
        faceooh = getResources().getDrawable(R.drawable.faceooh);
        facedead = getResources().getDrawable(R.drawable.facedead);
        facewin = getResources().getDrawable(R.drawable.facewin);
        faceclock = getResources().getDrawable(R.drawable.faceclock);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FacesButton);

        // first attribute of the FacesButton styleable holds the initial face
        Drawable drawable = typedArray.getDrawable(0);
        setBackgroundDrawable(drawable);

        // The attribute array is recycled once the drawable has been read from it.
        typedArray.recycle();
    }

    /**
     * Only the background set by the setters is painted; nothing extra is drawn here.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setFacewin() {
        faces = Faces.WIN;
        setBackgroundDrawable(facewin);
    }

    public void setFacedead() {
        faces = Faces.DEAD;
        setBackgroundDrawable(facedead);
    }

    public void setFacesmile() {
        faces = Faces.SMILE;
        setBackgroundDrawable(facesmile);
    }

    public void setFaceooh() {
        faces = Faces.OOH;
        setBackgroundDrawable(faceooh);
    }

    public void setFaceclock() {
        faces = Faces.CLOCK;
        setBackgroundDrawable(faceclock);
    }

    /**
     * Reports the last face chosen by a setter, or SMILE if none has run.
     */
    public Faces getFaces() {
        return faces;
    }

    public void setFaces(Faces faces) {
        // Starts as the smile face; every enum value is matched below, so the switch always
        // replaces it.
        Drawable drawable = facesmile;

        switch (faces) {
            case SMILE:
                drawable = facesmile;
                break;
            case OOH:
                drawable = faceooh;
                break;
            case DEAD:
                drawable = facedead;
                break;
            case WIN:
                drawable = facewin;
                break;
            case CLOCK:
                drawable = faceclock;
                break;
        }

        this.faces = faces;
        setBackgroundDrawable(drawable);
    }
}
