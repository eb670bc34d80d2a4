/*
 * Signature pad view: touch events append points to one list, and onDraw fills the background and
 * joins each stroke point to the point before it. A finger-down adds a point that starts a stroke
 * with no line, each move adds a point linked to its predecessor, and mIsDraw becomes true once
 * any move arrives. getSign replays onDraw onto a bitmap of the current size, and clear empties
 * both the list and the flag.
 */
package dortatro.cardpayment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class UtilSignView extends View {
    /**
     * Fallback sizes in pixels; under an AT_MOST spec they act as caps rather than floors.
     */
    private final int MIN_WIDTH = 128;
    private final int MIN_HEIGHT = 64;

    /**
     * One touch sample; draw is false for a stroke's first point, so onDraw never links it to the
     * previous stroke's last point.
     */
    private class Vertex {
        float x;
        float y;
        boolean draw;
        Vertex(float x, float y, boolean draw) {
            this.x = x; this.y = y;
            this.draw = draw;
        }
    }

    private ArrayList<Vertex> mVertex;
    private Paint mPen;
    private Paint mBackground;
    /**
     * Set only by move events, so a bare tap does not count as a signature until the next clear.
     */
    private boolean mIsDraw = false;


    @Override
    protected void onDraw(Canvas canvas) {
        // Segments whose padded box from getLineRect misses this clip area are skipped.
        Rect region = canvas.getClipBounds();

        //여백생성
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackground);

        //선 그리기
        for (int i = 0; i < mVertex.size(); i++) {
            // A stroke-start point is skipped here, which keeps separate strokes unconnected;
            // drawn points are joined to the point at i-1.
            if (mVertex.get(i).draw == true) {
                if (Rect.intersects(region, getLineRect(i))) {
                    canvas.drawLine(mVertex.get(i-1).x, mVertex.get(i-1).y, mVertex.get(i).x, mVertex.get(i).y, mPen);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
                //최대값 지정
                width = Math.min(widthSize, MIN_WIDTH);
                break;

            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
                //지정값 사용
                width = widthSize;
                break;

            default:
                //최소값 지정
                width = MIN_WIDTH;
        }

        int height = 0;
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);


        switch (heightMode)
        {
            case MeasureSpec.AT_MOST:
                //최대값 지정
                height = Math.min(heightSize, MIN_HEIGHT);
                break;

            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
                //지정값 사용
                height = heightSize;
                break;

            default:
                //최소값 지정
                height = MIN_HEIGHT;
        }

        setMeasuredDimension(width, height);
    }

    public UtilSignView(Context context) {
        super(context);
        init();
    }

    public UtilSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UtilSignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 펜정보 폴리곤라인 백터 생성
        mVertex = new ArrayList<Vertex>();

        // 전경색 펜생성
        mPen = new Paint();
        mPen.setColor(Color.BLACK);
        mPen.setStrokeWidth(1);
        mPen.setAntiAlias(true);

        // 배경색 생성
        mBackground = new Paint();
        mBackground.setColor(Color.WHITE);
    }

    public void clear() {
        mVertex.clear();
        mIsDraw = false;
        invalidate();
    }

    public boolean IsDraw() {
        return mIsDraw;
    }

    /**
     * Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height.
     */
    public Bitmap getSign() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap canvas clips to the whole bitmap, so no segment is culled in this replay.
        onDraw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for the down event is what makes Android deliver the following move
        // events to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mVertex.add(new Vertex(event.getX(), event.getY(), false));
            invalidate();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mVertex.add(new Vertex(event.getX(), event.getY(), true));
            mIsDraw = true;
            invalidate();
            return true;
        }

        // Up, cancel and other actions add no point; the next down starts a fresh stroke.
        return false;
    }

    public void setPenColor(int color) {
        mPen.setColor(color);
        invalidate();
    }

    /**
     * Does not call super, so only the rectangle painted in onDraw changes colour.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setColor(color);
        invalidate();
    }

    public int getPenColor() {
        return mPen.getColor();
    }

    public int getBackgroundColor() {
        return mBackground.getColor();
    }

    /**
     * Bounding box of segment index-1 to index, padded by 2 on top and left and 3 on bottom and
     * right; for a=(10.7,5) and b=(4,9) it is (2,3,13,12).
     */
    private Rect getLineRect(int index) {
        Rect region = new Rect();
        Vertex a = mVertex.get(index-1);
        Vertex b = mVertex.get(index);

        region.set(
        (int)Math.min(b.x, a.x)-2,
        (int)Math.min(b.y, a.y)-2,
        (int)Math.max(b.x, a.x)+3,
        (int)Math.max(b.y, a.y)+3
        );

        return region;
    }
}
