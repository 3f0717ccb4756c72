/*
 * Draws a minesweeper board as a grid of scaled sprites inside a blue frame and turns touches into
 * game moves. A short tap reveals a cell and a press held past the long-touch delay flags it. In
 * portrait, a drag of more than 10 px shows a magnified 5x5 window in the quarter opposite the
 * finger, and its cells can then be tapped or long-pressed. onMeasure derives cell sizes from the
 * width and rescales the shared static sprite maps that onDraw reads. Each move goes to the Board
 * model and, through BoardFragment, to the mine counter, face, timer and win or lose handling;
 * setBoard must come before the first measure or draw.
 */
package com.selravo.minesweeper.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.fragment.BoardFragment;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.util.Util;

/**
 * The main view. <br/>
 * It manages the touch and long touch events, detects win and lose, calls the model to update.
 */
public class MineView extends View {

    /**
     * Sprites for the normal grid, keyed by cell value (the Board constants and the counts 0 to
     * 8). Every measure rescales them to one cell, and because the map is static, all instances
     * share it.
     */
    public static SparseArray<Bitmap> MINE_DRAWABLES;
    /**
     * The same keys scaled by mineScale for the zoom window; only scaleDrawables fills it, so it
     * is empty until the first measure.
     */
    public static SparseArray<Bitmap> MINE_DRAWABLES_ZOOM;
    /** The decoded sprites, which every measure scales from. */
    private static SparseArray<Bitmap> MINE_DRAWABLES_ART;

    /** Fragment to update the mine counter */
    private BoardFragment boardFragment;
    /** The board */
    private Board board;
    /** Background color */
    private int bgColor;
    /** Width of the area with mines */
    private int gridWidth;
    /** Height of the area with mines */
    private int gridHeight;
    /** Width with padding */
    private int width;
    /** Height with padding */
    private int height;
    /** On portrait mode? */
    private boolean isPortrait = true;
    
    /**
     * Set once the game is won or lost, or copied from the board; while it is set, onTouchEvent
     * ignores every event.
     */
    private boolean done;
    /**
     * False until the first reveal or flag, which generates the mines through startGame.
     */
    private boolean start;
    private boolean quit;
    /**
     * True only when the last reveal ended the game as a win; it is passed to revealAll.
     */
    private boolean win;
    /** The X position of the touch */
    private float x;
    /** The Y position of the touch */
    private float y;
    /** The number of cells horizontally in the grid */
    private int rowsX;
    /** The number of cells vertically in the grid */
    private int rowsY;
    /** In pixels, the size of a block */
    private int blockSize;
    /** In pixels, the exact (fractional) width of a block */
    private float realBlockSize;
    /** Last clicked cell */
    private int lastCell;
    /** Start time of the touch */
    private long startTouch = -1;
    /** The long touch delay in milliseconds, default value is 300 */
    private static long LONG_TOUCH_THRESOLD = Util.DEFAULT_LONG_TOUCH;
    /** Describe the rectangle in which contains blocks of the zoom window */
    private RectF nestingRect = null;
    /** Is the user is moving into the zoom area? */
    private boolean isMoving = false;
    /** First touch X position for zoom area, is not -1 when the isMoving is true*/
    private float firstX = -1;
    /** First touch Y position for zoom area is not -1 when the isMoving is true*/
    private float firstY = -1;
    /** Coordinates of the current touch */
    private int[] coords;
    /** Last x drawn in the zoom area */
    private int lastX;
    /** Last y drawn in the zoom area */
    private int lastY;
    /** If the mine zoom is enabled by the user or not*/
    private boolean isZoomEnabled = true;
    /**
     * Bound to the looper of the thread that builds the view. It runs mLongPressed after the
     * long-touch delay unless ACTION_UP or ACTION_CANCEL removes it first.
     */
    final Handler handler = new Handler();
    /** For long touch detection */
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            // Reads x and y as left by the latest event. A press inside the zoom window flags the
            // cell shown there even during a drag, since that check comes first; otherwise only a
            // still finger flags the cell found at ACTION_DOWN.
            if (longTouchZoomArea(x, y) == false && !isMoving) {
                longTouch(coords);
            }
        }
    };
    /** The mine zoom factor */
    private float mineScale;
    /** The sprites */
    private  Bitmap verticalBorder, topLeftBorder, topRightBorder, horizontalBorder, bottomRightBorder, bottomLeftBorder, jointTlBorder, jointTrBorder;
    /** Paints for the selected cell */
    private Paint mSelectedPaint = new Paint(), mLittleSelectedPaint;

    /**
     * Black fill drawn behind the zoom window, 10 px wider on every side than its cells.
     */
    private Paint zoomBorderPaint;
    
    /**
     * Cell size inside the zoom window. Each zoom draw sets it, and the zoom touch handlers read
     * it to map a touch to a cell.
     */
    private int zoomBlockSize;
    private float zoomRealBlockSize;
    
    /**
     * Blue fill for the outer frame drawn at the left, right and bottom edges.
     */
    private Paint borderPaint;
    
    /**
     * Width in pixels of the outer frame; the grid starts at PADDING_GRID + BORDER_THICK, that is
     * 29 px, from the left edge.
     */
    public static final int BORDER_THICK = 4;
    
    /**
     * Room in pixels for the sprite borders beside and below the grid, also used as the border
     * sprite size.
     */
    public static final int PADDING_GRID = 25;

    /**
     * Constructs the view.
     * @param context The context of the application
     * @param attrs The attributes
     */
    public MineView(Context context, AttributeSet attrs) {
        // Sprites are decoded here, but nothing is sized until onMeasure scales them.
        super(context, attrs);
        this.mSelectedPaint.setAntiAlias(true);
        this.mSelectedPaint.setStyle(Paint.Style.STROKE);
        this.mSelectedPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mSelectedPaint.setColor(Color.parseColor("#0054e3"));
        this.mSelectedPaint.setStrokeWidth(8f);

        // A copy of the selection paint with a thinner stroke, used to mark the touched cell on
        // the main grid while the zoom window is shown.
        this.mLittleSelectedPaint = new Paint(this.mSelectedPaint);
        this.mLittleSelectedPaint.setStrokeWidth(3f);
        
        this.zoomBorderPaint = new Paint();
        this.zoomBorderPaint.setColor(Color.BLACK);
        this.zoomBorderPaint.setStyle(Paint.Style.FILL);
        
        this.bgColor = Color.parseColor("#BBBBBB");
        
        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.parseColor("#0054e3"));
        this.borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        initDrawables();
        init();
    }

    /**
     * Resets the game flags; putting done back to false lets touches through again.
     */
    public void init() {
        start = false;
        quit = false;
        win = false;
        done = false;
    }

    public void done() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Marking the game as started stops startGame from generating mines on the next move.
     */
    public void setStart(boolean start) {
        this.start = start;
    }

    public void setBoardFragment(BoardFragment boardFragment) {
        this.boardFragment = boardFragment;
    }

    public Board getBoard() {
        return board;
    }

    /**
     * Copies the board's size and its done and started state, so a restored board is not
     * regenerated and an ended one takes no more touches.
     */
    public void setBoard(Board board) {
        this.board = board;
        this.rowsX = board.getWidth();
        this.rowsY = board.getHeight();
        this.done = board.isDone();
        this.start = board.isStarted();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height from the spec is replaced below by the grid height plus padding, so the
        // view's height follows its width.
        this.height = View.MeasureSpec.getSize(heightMeasureSpec);
        this.width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Always true after the constructor, since initDrawables fills the map. rowsX must already
        // be set by setBoard, because the width is divided by it here.
        if (MINE_DRAWABLES != null) {
            // padding and border
            this.gridWidth = this.width - (PADDING_GRID * 2) - (BORDER_THICK * 2);
            // portrait?
            this.isPortrait = this.isPortrait();

            // Example: a 1080 px wide view gives gridWidth 1080 - 50 - 8 = 1022. With 16 columns,
            // blockSize is 63 and realBlockSize is 63.875, so 16 rows give gridHeight 1008 and a
            // measured height of 1058.
            this.blockSize = this.gridWidth / this.rowsX;
            this.realBlockSize = this.gridWidth / (float)this.rowsX;
            // grid height
            this.gridHeight = this.blockSize * this.rowsY;
            this.height = (this.gridHeight + PADDING_GRID * 2);

            // Zoom
            // preference enabled or disabled
            this.isZoomEnabled = Util.getPreferenceValue("enable_zoom", true, getContext());
            // Rescales on every measure, so a new width or orientation gets sprites of the new
            // cell size.
            this.scaleDrawables();
        }

        setMeasuredDimension(this.width, this.height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
            //background
            canvas.drawColor(this.bgColor);

            int[][] board = this.board.getBoard();

            // draw cells
            for(int x = 0; x < this.rowsX; x++) {
                for(int y = 0; y < this.rowsY; y++) {
                    // The board array is indexed [column][row], and each value is a key of the
                    // sprite map.
                    int value = board[x][y];
                    Bitmap toDraw = MINE_DRAWABLES.get(value);
                    // Columns sit at fractional multiples of realBlockSize so the grid fills
                    // gridWidth exactly, while rows use the whole blockSize and start at y = 0
                    // with no top padding. Sprites are ceil(realBlockSize) wide, so neighbours
                    // meet without a gap.
                    canvas.drawBitmap(toDraw, x * this.realBlockSize + PADDING_GRID + BORDER_THICK, this.blockSize * y, null);
                }
            }

            //bottom border
            for (int i = PADDING_GRID + BORDER_THICK; i < PADDING_GRID + this.gridWidth + BORDER_THICK; i += this.blockSize) {
                // The bottom border tiles below the last row, from the grid's left edge, in steps
                // of one cell.
                canvas.drawBitmap(this.horizontalBorder, i, this.gridHeight, null);
            }

            //left and right borders
            for (int i = 0; i < this.gridHeight; i += this.blockSize) {
                // The left border runs from x = 4 to 29, up to the grid. The right one starts at
                // the grid's right edge and, since gridWidth is width - 58, ends at width - 4
                // where the blue frame begins.
                canvas.drawBitmap(this.verticalBorder, BORDER_THICK, i, null);
                canvas.drawBitmap(this.verticalBorder,  PADDING_GRID + this.gridWidth + BORDER_THICK, i, null);
            }

            canvas.drawBitmap(this.bottomRightBorder, PADDING_GRID + this.gridWidth + BORDER_THICK, this.gridHeight, null);
            canvas.drawBitmap(this.bottomLeftBorder, BORDER_THICK, this.gridHeight, null);

            //outer border
            // left
            canvas.drawRect(0, 0, BORDER_THICK, this.gridHeight + PADDING_GRID, this.borderPaint);
            // right
            canvas.drawRect(this.width - BORDER_THICK, 0, this.width, this.gridHeight + PADDING_GRID, this.borderPaint);
            // bottom
            canvas.drawRect(0, this.gridHeight + PADDING_GRID, this.width, this.gridHeight + PADDING_GRID + BORDER_THICK, this.borderPaint);

            // While a drag is on, the zoom window is drawn over the grid. Otherwise a leftover
            // window rectangle is dropped and one more redraw is requested; until then it stays
            // set, so a tap after the drag ends can still land in the window.
            if (isMoving == true) {
                drawZoomArea(canvas);
            } else {
                if (nestingRect != null) {
                    nestingRect = null;
                    invalidate();
                }
            }
    }

    private void drawZoomArea(Canvas canvas) {

        // Uses the latest touch position, not the cell from ACTION_DOWN, so the window follows the
        // finger; outside the grid nothing is drawn.
        int[] coords = this.coords(this.x, this.y);
        if(coords != null) {
            this.zoomRealBlockSize = this.realBlockSize * this.mineScale;
            this.zoomBlockSize = (int)(this.blockSize * this.mineScale);

            int zoomX = coords[0];
            int zoomY = coords[1];

            //Align to to fit 5x5
            int newZoomX = zoomX;
            // Moves the centre left until it is at most rowsX - 3, so the five columns from centre
            // - 2 end inside the board. Example: 16 columns and zoomX 15 give centre 13 and
            // columns 11 to 15. Near the left edge, on a board of at least five columns, the
            // negative columns are skipped below and the count still reaches five.
            while (newZoomX >= this.rowsX - 2) {
                newZoomX--;
            }

            int newZoomY = zoomY;
            while (newZoomY >= this.rowsY - 2) {
                newZoomY--;
            }

            // Quarters are tested on the full view width but only the grid height; the window goes
            // to the opposite quarter so the finger does not cover it.
            ZoomQuarter quarter = this.calculateZoomQuarter(this.x, this.y, this.width, this.gridHeight);

            float yDraw = quarter.y(this.gridHeight, this.zoomBlockSize);
            float xDraw = quarter.x(this.width, this.zoomRealBlockSize);

            // The backing rectangle reaches 10 px past the 5x5 cells on each side, and
            // touchZoomArea and longTouchZoomArea use it as the window's hit area.
            nestingRect = new RectF(xDraw - 10, yDraw - 10, xDraw + this.zoomRealBlockSize * 5 + 10, yDraw + this.zoomBlockSize * 5 + 10);
            
            canvas.drawRect(nestingRect, this.zoomBorderPaint);

            // what cell is selected?
            Float pos_selected_x = null;
            Float pos_selected_y = null;
            // Columns and rows left of or above the board are skipped without counting, and the
            // loops also stop at the board's edge. xDraw only advances for drawn columns, while
            // yDraw restarts at the window top for each one.
            for (int x = newZoomX - 2, countX = 0; x < this.rowsX && countX < 5; x++) {
                if (x >= 0) {
                    // calculate y
                    yDraw = quarter.y(this.gridHeight, this.zoomBlockSize);
                    for (int y = newZoomY - 2, countY = 0; y < this.rowsY && countY < 5; y++) {
                        if (y >= 0) {
                            // Remembers where the touched cell lands in the window, for the
                            // highlight.
                            if (zoomX == x && zoomY == y) {
                                pos_selected_x = xDraw;
                                pos_selected_y = yDraw;
                            }
                            int v = board.content(x, y);
                            // draw the sprite
                            canvas.drawBitmap(MINE_DRAWABLES_ZOOM.get(v), xDraw, yDraw, null);

                            countY++;
                            yDraw += this.zoomBlockSize;
                            // lastX and lastY end as the last column and row drawn, and the zoom
                            // touch handlers derive the window's first cell from them.
                            lastY = y;                          
                        }
                    }

                    countX++;
                    xDraw += this.zoomRealBlockSize;
                    lastX = x;                
                }
            }

            // Draw selected
            if (pos_selected_x != null && pos_selected_y != null) {
                // The 2 px margin puts the stroke just outside the magnified cell.
                canvas.drawRect(pos_selected_x - 2, pos_selected_y - 2, pos_selected_x + this.zoomRealBlockSize + 2, pos_selected_y + this.zoomBlockSize + 2, this.mSelectedPaint);

                // draw little selected
                float xLittle = PADDING_GRID + BORDER_THICK + zoomX * this.realBlockSize;
                float yLittle = zoomY * this.blockSize;

                // The small highlight on the grid is skipped when its top-left corner lies under
                // the window.
                if (this.nestingRect.contains(xLittle, yLittle) == false) {
                    canvas.drawRect(xLittle, yLittle, xLittle + this.realBlockSize + 2, yLittle + this.blockSize + 2, this.mLittleSelectedPaint);
                }
            }
        }
    }

    /**
     * Example: a touch at the top left of the view is in AREA1, so AREA4, the bottom right, is
     * returned. The tests use <= and >=, so any ordinary point matches a quarter, and a point on a
     * centre line takes the first one listed; the AREA2 default remains only when nothing matches.
     */
    private ZoomQuarter calculateZoomQuarter(float x, float y, int width, int height) {
        ZoomQuarter quarter = ZoomQuarter.AREA2;

        // calculate quarter
        for (ZoomQuarter q : ZoomQuarter.values()) {
            if (q.isIn(x, y, width, height)) {
                quarter = q.opposite();
                break;
            }
        }

        return quarter;
    }

    /**
     * The cell sprites are decoded only while the static map is still null, but the border sprites
     * are decoded again on every call.
     */
    private void initDrawables() {
        if (MineView.MINE_DRAWABLES == null) {
            MineView.MINE_DRAWABLES = new SparseArray<Bitmap>();
            MineView.MINE_DRAWABLES.put(Board.UNKNOWN, BitmapFactory.decodeResource(this.getResources(), R.drawable.blank));
            MineView.MINE_DRAWABLES.put(Board.MARKED, BitmapFactory.decodeResource(this.getResources(), R.drawable.bombflagged));
            MineView.MINE_DRAWABLES.put(Board.MINE, BitmapFactory.decodeResource(this.getResources(), R.drawable.bombrevealed));
            MineView.MINE_DRAWABLES.put(Board.RED_MINE, BitmapFactory.decodeResource(this.getResources(), R.drawable.bombdeath));
            MineView.MINE_DRAWABLES.put(Board.X_MINE, BitmapFactory.decodeResource(this.getResources(), R.drawable.bombmisflagged));
            MineView.MINE_DRAWABLES.put(Board.QUESTION, BitmapFactory.decodeResource(this.getResources(), R.drawable.bombquestion));
            MineView.MINE_DRAWABLES.put(0, BitmapFactory.decodeResource(this.getResources(), R.drawable.open0));
            MineView.MINE_DRAWABLES.put(1, BitmapFactory.decodeResource(this.getResources(), R.drawable.open1));
            MineView.MINE_DRAWABLES.put(2, BitmapFactory.decodeResource(this.getResources(), R.drawable.open2));
            MineView.MINE_DRAWABLES.put(3, BitmapFactory.decodeResource(this.getResources(), R.drawable.open3));
            MineView.MINE_DRAWABLES.put(4, BitmapFactory.decodeResource(this.getResources(), R.drawable.open4));
            MineView.MINE_DRAWABLES.put(5, BitmapFactory.decodeResource(this.getResources(), R.drawable.open5));
            MineView.MINE_DRAWABLES.put(6, BitmapFactory.decodeResource(this.getResources(), R.drawable.open6));
            MineView.MINE_DRAWABLES.put(7, BitmapFactory.decodeResource(this.getResources(), R.drawable.open7));
            MineView.MINE_DRAWABLES.put(8, BitmapFactory.decodeResource(this.getResources(), R.drawable.open8));
            // SparseArray.clone keeps the same keys in the same order, so index i names the same
            // key in both maps; scaleDrawables relies on this to pair each key with its unscaled
            // art.
            MineView.MINE_DRAWABLES_ART = MineView.MINE_DRAWABLES.clone();
        }

        if (MineView.MINE_DRAWABLES_ZOOM == null) {
            MineView.MINE_DRAWABLES_ZOOM = new SparseArray<Bitmap>();
        }

        this.verticalBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.borderlr);
        this.topLeftBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.bordertl);
        this.topRightBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.bordertr);
        this.horizontalBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.bordertb);
        this.bottomRightBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.borderbr);
        this.bottomLeftBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.borderbl);
        this.jointTlBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.borderjointl);
        this.jointTrBorder = BitmapFactory.decodeResource(this.getResources(), R.drawable.borderjointr);
    }

    private void scaleDrawables() {
        // The borders are decoded again, so that they too are scaled from their art.
        this.initDrawables();
        // The zoom factor is computed before the loop, which sizes the zoom sprites with it.
        this.mineScale = this.calculateMaxScale(this.gridWidth, PADDING_GRID * 2, 5, this.realBlockSize);

        // resize bitmap according
        for (int i = 0; i < MineView.MINE_DRAWABLES.size(); i++) {
            // Scaling always starts from the art, not from the last scaled bitmap, so each
            // measure's result does not depend on earlier sizes. A put on an existing key replaces
            // its value and keeps the indexes stable.
            MineView.MINE_DRAWABLES.put(MineView.MINE_DRAWABLES.keyAt(i), Bitmap.createScaledBitmap(MineView.MINE_DRAWABLES_ART.valueAt(i), (int)Math.ceil(this.realBlockSize), this.blockSize, false));
            // The zoom sprite is scaled from the decoded resource too.
            MineView.MINE_DRAWABLES_ZOOM.put(MineView.MINE_DRAWABLES.keyAt(i), Bitmap.createScaledBitmap(MineView.MINE_DRAWABLES_ART.valueAt(i), (int)Math.ceil(this.realBlockSize * this.mineScale), (int)(this.blockSize * this.mineScale), false));
        }

        // Each border is scaled from the copy initDrawables has just decoded. Vertical pieces are
        // 25 px wide and one cell tall, horizontal ones one cell wide and 25 px tall, and corners
        // 25 px square.
        this.verticalBorder = Bitmap.createScaledBitmap(this.verticalBorder, PADDING_GRID, this.blockSize, false);
        this.horizontalBorder = Bitmap.createScaledBitmap(this.horizontalBorder, this.blockSize, PADDING_GRID, false);
        this.topLeftBorder = Bitmap.createScaledBitmap(this.topLeftBorder, PADDING_GRID, PADDING_GRID, false);
        this.topRightBorder = Bitmap.createScaledBitmap(this.topRightBorder, PADDING_GRID, PADDING_GRID, false);
        this.bottomRightBorder = Bitmap.createScaledBitmap(this.bottomRightBorder, PADDING_GRID, PADDING_GRID, false);
        this.bottomLeftBorder = Bitmap.createScaledBitmap(this.bottomLeftBorder, PADDING_GRID, PADDING_GRID, false);
        this.jointTlBorder = Bitmap.createScaledBitmap(this.jointTlBorder, PADDING_GRID, PADDING_GRID, false);
        this.jointTrBorder = Bitmap.createScaledBitmap(this.jointTrBorder, PADDING_GRID, PADDING_GRID, false);
    }
    
    /**
     * Fits five zoomed cells into half the grid width minus the padding; the first division is on
     * integers and drops the remainder before the float division. Example: gridWidth 1022 gives
     * 511 - 50 = 461, then 461 / 5 = 92, and with realBlockSize 63.875 a scale of about 1.44. With
     * 9 columns and realBlockSize about 113.6, the scale falls to about 0.81.
     */
    private float calculateMaxScale(int gridWidth, int padding, int size, float initialSize) {
        int halfScreenWidth = gridWidth / 2;
        int freeWidth = halfScreenWidth - padding;
        return freeWidth / size / initialSize;
    }

    /**
     * Calculate the spacing distance between 2 touches
     * @return The distance
     */
    private double spacing(double x1, double y1, double x2, double y2) {
        // Euclidean distance; onTouchEvent needs more than 10 px of it before treating a move as a
        // zoom drag.
        double x = x2 - x1;
        double y = y2 - y1;
        
        return Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the game is over or the drawer is open, events are ignored; the method returns true
        // either way, so the view keeps getting the rest of the gesture.
        if (!done && !isDrawerOpened()) {
            this.x = event.getX();
            this.y = event.getY();
            // get the duration for long touch in milliseconds            
            LONG_TOUCH_THRESOLD = Util.getPreferenceValue("longTouchDelay", Util.DEFAULT_LONG_TOUCH, this.getContext());                      
            // The delay is read again on every event and kept in the static field, which also sets
            // how long mLongPressed waits.
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The cell under the finger at ACTION_DOWN, or null outside the grid.
                    // mLongPressed flags this cell, and a null here also keeps the zoom from
                    // starting.
                    coords = this.coords(event.getX(), event.getY());

                    // Set the long click
                    this.handler.postDelayed(this.mLongPressed, LONG_TOUCH_THRESOLD);

                    this.boardFragment.setFaceooh();

                    this.startTouch = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    coords = null;
                    this.handler.removeCallbacks(this.mLongPressed);
                    this.boardFragment.setFacesmile();

                    // A tap counts only when no zoom drag happened and the press lasted no longer
                    // than the long-touch delay. A tap inside the zoom window acts on the
                    // magnified cell instead of the one under the finger.
                    if (!this.isMoving && (System.currentTimeMillis() - this.startTouch) <= LONG_TOUCH_THRESOLD) {
                        if (!touchZoomArea(event)) {
                            this.touch(event);
                        }
                    }

                    // The drag state is reset only after the tap check, which needs it.
                    // nestingRect is left set, so the window can still take the next tap.
                    this.isMoving = false;
                    this.firstX = -1;
                    this.firstY =  -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The zoom starts only in portrait, with the zoom preference on, and for a
                    // press that began on the grid. The first move fixes the origin; later moves
                    // more than 10 px from it turn on the zoom and redraw.
                    if (coords != null && this.isPortrait && this.isZoomEnabled) {
                        if (this.firstX == -1 && this.firstY == -1) {
                            this.firstX = this.x;
                            this.firstY = this.y;
                        } else {
                            if (this.spacing(this.firstX, this.firstY, this.x, this.y) > 10) {
                                this.isMoving = true;
                                invalidate();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // The gesture was taken over, e.g. by a scrolling parent: no long press, no zoom.
                    this.handler.removeCallbacks(this.mLongPressed);
                    this.isMoving = false;
                    // falls through
                default:
                    // Also resets the face for ACTION_CANCEL and for any other action.
                    this.boardFragment.setFacesmile();
                    break;
            }
        }

        return true;
    }

    /**
     * A touch event
     * @param event The motion event
     */
    private void touch(MotionEvent event) {
        // Taps outside the grid give null coordinates and do nothing.
        int[] coords = this.coords(event.getX(), event.getY());
        if(coords != null) {
            this.touch(coords[0], coords[1]);
        }
    }

    private void touch(int x, int y) {
        // A flagged cell ignores taps.
        if(board.content(x, y) != Board.MARKED) {
            // will only generate on the first touch
            this.startGame(x, y);
            // reveal returns the cell's new value; a 0 also opens more cells around (x, y) through
            // revealMore.
            this.lastCell = board.reveal(x, y, true);
            if (this.lastCell == 0) {
                board.revealMore(x, y);
            }
            // Both mine values end the game as a loss. Otherwise the game is won once the count
            // from getUnknown equals the number of mines.
            if (this.lastCell == Board.MINE ||
                this.lastCell == Board.RED_MINE) {
                // lose!
                this.done = true;
                this.boardFragment.lose();
            // Win?
            } else if (board.getUnknown() == board.getMines()) {
                this.win = true;
                this.done = true;
                this.boardFragment.win();
            }
            // Whether the game is won or lost, the board is marked done and every cell gets its
            // end-of-game reveal, with win telling revealEnd which outcome it was.
            if (this.done) {
                board.setDone(done);
                this.revealAll(this.win);
            }
            this.invalidate();
        }
    }

    private boolean touchZoomArea(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean touched = false;

        if (this.nestingRect != null && this.nestingRect.contains(x, y)) {
            touched = true;

            // The cells start inside the 10 px backing; a touch on the backing takes the nearest cell.
            float gridX = x - this.nestingRect.left - 10;
            float gridY = y - this.nestingRect.top - 10;

            // lastX and lastY hold the last column and row drawn in the window, so subtracting 4
            // gives the first one, or 0 on a board under 5 cells wide or high. The offset of a
            // cell inside the window is added to that to get board coordinates.
            int clickableX = Math.min((int)(gridX / this.zoomRealBlockSize), Math.min(4, this.lastX)) + Math.max(this.lastX - 4, 0);
            int clickableY = Math.min((int)(gridY / this.zoomBlockSize), Math.min(4, this.lastY)) + Math.max(this.lastY - 4, 0);

            // Example: with lastX 15, the window starts at column 11. A touch 150 px into the
            // cells with zoomRealBlockSize 92 is window column 1, so column 12 is played. Clearing
            // nestingRect then means the window takes only this one touch.
            this.touch(clickableX, clickableY);
            this.nestingRect = null;
        }

        return touched;
    }

    private void longTouch(MotionEvent event) {
        int[] coords = coords(event.getX(), event.getY());
        if (coords != null) {
            boolean marks = Util.getPreferenceValue("marks",
                    true, this.boardFragment.getActivity());
            int x = coords[0], y = coords[1];
            this.startGame(x, y);
            this.board.flagOrUnflag(x, y, marks);
            this.boardFragment.setCounter(this.board.getMines() - this.board.getMarked());
            this.invalidate();
        }
    }

    /**
     * Flags or unflags the cell, starting the game first if needed, so a first long press also
     * generates the mines. The marks preference is passed along, and the counter shows mines minus
     * marked cells.
     */
    private void longTouch(int[] coords) {
        if (coords != null) {
            boolean marks = Util.getPreferenceValue("marks",
                    true, this.boardFragment.getActivity());
            int x = coords[0], y = coords[1];
            this.startGame(x, y);
            this.board.flagOrUnflag(x, y, marks);
            this.boardFragment.setCounter(this.board.getMines() - this.board.getMarked());
            this.invalidate();
        }
    }

    /**
     * Mirrors touchZoomArea for the long-press runnable, working from the stored x and y instead
     * of an event.
     */
    private boolean longTouchZoomArea(float x, float y) {
        boolean touched = false;

        if (this.nestingRect != null && this.nestingRect.contains(x, y)) {
            touched = true;

            float gridX = x - this.nestingRect.left - 10;
            float gridY = y - this.nestingRect.top - 10;

            // The same mapping as in touchZoomArea, from window position to board cell.
            int clickableX = Math.min((int)(gridX / this.zoomRealBlockSize), Math.min(4, this.lastX)) + Math.max(this.lastX - 4, 0);
            int clickableY = Math.min((int)(gridY / this.zoomBlockSize), Math.min(4, this.lastY)) + Math.max(this.lastY - 4, 0);

            this.longTouch(new int[] { clickableX, clickableY });
            this.nestingRect = null;
        }

        return touched;
    }
    
    /**
     * Example: with realBlockSize 63.875 and blockSize 63, a touch at (100, 200) gives column (100
     * - 29) / 63.875 = 1.11, so 1, and row 200 / 63 = 3.
     */
    private int[] coords(float x, float y) {
        int[] coords = null;

        // A point right of or below the grid, or a whole cell left of it, gives null. Row indices
        // start at y = 0 because the grid has no top padding.
        int i = (int)((x - PADDING_GRID - BORDER_THICK) / this.realBlockSize);
        int j = (int)y / this.blockSize;

        if (i >= 0 && i < this.rowsX && j < this.rowsY) {
            coords = new int[] { i, j };
        }

        return coords;
    }

    /**
     * Calls revealEnd on every cell of the board, passing won to each.
     */
    private void revealAll(boolean won) {
        for (int i = 0; i < this.board.getWidth(); i++) {
            for (int j = 0; j < this.board.getHeight(); j++) {
                this.board.revealEnd(i, j, won);
            }
        }
    }

    /**
     * Only the first call does anything: it generates the mines with the first played cell passed
     * in, then tells the fragment the game has started and starts its timer.
     */
    private void startGame(int x, int y) {
        if(!this.start) {
            this.start = true;
            // generate the mines on the first touch
            this.board.generate(x, y);
            this.boardFragment.onStartGame();
            this.boardFragment.startTimer();
        }
    }

    /**
     * Returns false while there is no fragment or activity yet; otherwise the activity must be a
     * HomeActivity, because it is cast to one.
     */
    private boolean isDrawerOpened() {
        if (this.boardFragment != null) {
            HomeActivity activity = (HomeActivity) boardFragment.getActivity();
            if (activity != null) {
                return activity.isDrawerOpened();
            }
        }
        return false;
    }
	
    /**
     * Read from the current configuration on each measure; the zoom is only offered in portrait.
     */
    private boolean isPortrait() {
        return Configuration.ORIENTATION_PORTRAIT == this.getResources().getConfiguration().orientation;
    }	

    /**
     * The four quarters of the view, used to place the zoom window away from the finger. x and y
     * return the window's top-left corner from the width or grid height and the zoomed cell size.
     * They keep the window 50 px from the side, and either 20 px from the top or 50 px from the
     * bottom.
     */
    public enum ZoomQuarter {
        AREA1 {
            @Override
            public boolean isIn(float x, float y, int width, int height) {
                return x <= width / 2 && y <= height / 2;
            }

            @Override
            public ZoomQuarter opposite() {
                return AREA4;
            }

            @Override
            public float x(int width, float rowWidth) {
                return PADDING_GRID * 2;
            }

            @Override
            public float y(int height, float rowHeight) {
                return 20;
            }
        },
        AREA2 {
            @Override
            public boolean isIn(float x, float y, int width, int height) {
                return x >= width / 2 && y <= height / 2;
            }

            @Override
            public ZoomQuarter opposite() {
                return AREA3;
            }

            @Override
            public float x(int width, float rowWidth) {
                // Example: width 1080 and cells 92 px wide give 1080 - 460 - 50 = 570.
                return width - rowWidth * 5 - PADDING_GRID * 2;
            }

            @Override
            public float y(int height, float rowHeight) {
                return 20;
            }
        },
        AREA3 {
            @Override
            public boolean isIn(float x, float y, int width, int height) {
                return x <= width / 2 && y >= height / 2;
            }

            @Override
            public ZoomQuarter opposite() {
                return AREA2;
            }

            @Override
            public float x(int width, float rowWidth) {
                return PADDING_GRID * 2;
            }

            @Override
            public float y(int height, float rowHeight) {
                // Example: grid height 1008 and cells 90 px tall give 1008 - 450 - 50 = 508.
                return height - rowHeight * 5 - PADDING_GRID * 2;
            }
        },
        AREA4 {
            @Override
            public boolean isIn(float x, float y, int width, int height) {
                return x >= width / 2 && y >= height / 2;
            }

            @Override
            public ZoomQuarter opposite() {
                return AREA1;
            }

            @Override
            public float x(int width, float rowWidth) {
                return width - rowWidth * 5 - PADDING_GRID * 2;
            }

            @Override
            public float y(int height, float rowHeight) {
                return height - rowHeight * 5 - PADDING_GRID * 2;
            }
        };

        /**
         * Quarter test; the bounds are inclusive, so points on the centre lines belong to two
         * quarters.
         */
        public abstract boolean isIn(float x, float y, int width, int height);

        public abstract float x(int width, float rowWidth);

        public abstract float y(int height, float rowHeight);

        /**
         * The diagonally opposite quarter.
         */
        public abstract ZoomQuarter opposite();
    }

}
