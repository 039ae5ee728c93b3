/*
 * Draws a camera viewfinder overlay on top of a preview. Each onDraw recomputes the framing
 * rectangle from percentages of the current view size, using the portrait or landscape set, and
 * stores it in mFramingRect. Every draw helper then reads that rectangle and paints in a fixed
 * order: mask, border, corner brackets, alignment edges, tip text, images, scan line and debug
 * text. The helpers share one mPaint, and each sets its own style, colour and width before use.
 * Setters only change fields, and some request a redraw. moveScanLine runs after drawing and
 * schedules the next frame, so the scan line keeps animating while it is enabled.
 */
package com.evrozo.android.cameraview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

public class FinderView extends View {

    /**
     * Kept for the dp and sp conversions, which read display metrics from its resources.
     */
    protected Context context;

    /**
     * Written at the start of every onDraw, before the rectangle is computed, because
     * calRectByPercent reads them for its landscape check.
     */
    protected int viewWidth;
    protected int viewHeight;

    /**
     * 居中位置
     */
    protected int rectCenterXPercent;
    protected int rectCenterYPercent;
    /*
     * 竖着的框
     */
    protected int rectPortraitWidthPercent;
    /**
     * Frame height as a percentage of the frame's own width, not of the view height.
     */
    protected int rectPortraitHeightPercentByWidth;
    /*
     * 横着的框
     */
    protected int rectLandscapeWidthPercent;
    protected int rectLandscapeHeightPercentByWidth;


    /**
     * Debug values that only drawAboutInfo prints.
     */
    protected CameraSize takePhotoSize;
    protected CameraSize scanPhotoSize;
    protected Rect scanRectInPhoto;
    protected boolean showAboutInfo;

    protected Rect mFramingRect;
    protected int mMaskColor ; // 矩形框之外的蒙板颜色
    protected Paint mPaint; // 画笔

    protected int mBorderSize; // 边框线大小
    protected int mBorderColor; // 边框线颜色

    protected int mCornerColor; // 四角颜色
    protected int mCornerLength; // 四角长度
    protected int mCornerSize;
    /**
     * Half of the corner stroke width, used to push corner lines outward so the two strokes of a
     * bracket meet in a filled square; setmCornerSize keeps it in step.
     */
    protected float mHalfCornerSize;

    protected boolean mIsShowMaskBitmap = false;
    protected Drawable mCustomMaskDrawable;// 自定义图片
    protected Bitmap mOriginMaskBitmap;

    protected Bitmap tipBitmapToRect;

    // 文字
    protected TextPaint mTipPaint;
    protected String mTipText;
    protected int mTipTextSize;
    protected int mTipTextColor;
    protected StaticLayout mTipTextSl;

    /**
     * Set from a bit mask by setAlignmentLine; each flag shows one edge of the frame.
     */
    protected boolean isTop = false;
    protected boolean isLeft = false;
    protected boolean isBottom = false;
    protected boolean isRight = false;

    protected boolean mIsShowAlignmentLine;
    protected int mAlignmentColor;
    protected int mAlignmentWidth;

    protected Bitmap decodeBitmap;
    
    protected String preOrPicSize;
    protected StaticLayout preOrPicSizeSl;

    protected boolean mIsShowScanLine = false;
    /**
     * Pixels the scan line moves per frame; in reverse mode its sign flips at each edge and the
     * new sign persists.
     */
    protected int mMoveStepDistance = 3;
    /**
     * Delay in milliseconds before the next animation frame is posted.
     */
    protected int mAnimDelayTime = 5;
    /**
     * Current leading edge of a plain or bitmap scan line; it starts at 0 and is pulled up to the
     * frame edge on the first move.
     */
    protected float mScanLineTop;
    private float mScanLineLeft;
    protected int mScanLineSize = 3;// 扫描线大小
    protected int mScanLineColor = Color.GREEN;// 扫描线颜色
    protected int mScanLineMargin;
    protected boolean mIsScanLineReverse;
    protected Bitmap mScanLineBitmap;
    protected Bitmap mGridScanLineBitmap;
    /**
     * Moving edge of the grid scan line; the grid is drawn from the frame start up to this edge.
     */
    protected float mGridScanLineBottom;
    protected float mGridScanLineRight;
    /**
     * Chooses a vertical line sweeping left to right instead of a horizontal line sweeping top to
     * bottom.
     */
    protected boolean leftToRight = false;
    
    /**
     * On by default, so the red test-version text shows until setVersionTip(false) is called.
     */
    protected boolean versionTip = true;
    protected String useCameraType = "none";

    public FinderView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Defaults give, for a 1080x1920 portrait view, a frame 85% of the width (918 px) and 63% of
     * that tall (about 578 px), centred at x 540 and y 864.
     */
    protected void initView() {
        rectCenterXPercent = 50;
        rectCenterYPercent = 45;
        rectPortraitWidthPercent = 85;
        rectPortraitHeightPercentByWidth = 63;
        rectLandscapeWidthPercent = 65;
        rectLandscapeHeightPercentByWidth = 63;
        // The leading hex byte is the alpha, so the mask dims the preview without hiding it.
        mMaskColor = Color.parseColor("#88888888");
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBorderSize = dp2px(context, 1);
        mBorderColor = Color.WHITE;
        mCornerColor = Color.YELLOW;
        mCornerLength = dp2px(context, 20);
        mCornerSize = dp2px(context, 3);
        // With a 3dp stroke at density 3, mCornerSize is 9 px and this is 4.5 px.
        mHalfCornerSize = 1.0f * mCornerSize / 2;
        mIsShowAlignmentLine = true;
        mAlignmentColor = Color.GREEN;
        mAlignmentWidth = dp2px(context, 2);
        mTipPaint = new TextPaint();
        mTipPaint.setAntiAlias(true);
        mTipText = null;
        mTipTextSize = sp2px(context, 16);
        mTipTextColor = Color.WHITE;
        mTipPaint.setTextSize(mTipTextSize);
        mTipPaint.setColor(mTipTextColor);
    }

    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        viewWidth = width;
        viewHeight = height;
        // Square views count as landscape because only a strictly taller view picks the portrait
        // percentages.
        int rectWidthPercent = (height > width) ? rectPortraitWidthPercent : rectLandscapeWidthPercent;
        int rectHeightPercentByWidth = (height > width) ? rectPortraitHeightPercentByWidth : rectLandscapeHeightPercentByWidth;
        mFramingRect = calRectByPercent(width, height, rectCenterXPercent, rectCenterYPercent, rectWidthPercent,
                rectHeightPercentByWidth);

        drawMask(canvas);
        drawBorderLine(canvas);
        drawCornerLine(canvas);
        drawAlignmentLine(canvas);
        drawTipText(canvas);
        drawTipMaskBitmapInRect(canvas);
        drawScanLine(canvas);
        // Runs after drawScanLine, so the position it computes is used on the next frame.
        moveScanLine();
        drawVersionTipText(canvas);
        drawAboutInfo(canvas);
        drawDecodeBitmap(canvas);
    }
    
    /**
     * mIsShowMaskBitmap picks the image mask; drawMaskBitmap itself falls back to the colour mask
     * when no bitmap is set.
     */
    protected void drawMask(Canvas canvas) {
        if (mIsShowMaskBitmap) {
            drawMaskBitmap(canvas);
        } else {
            drawMaskColor(canvas);
        }
    }

    protected void drawMaskColor(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A colour of 0 skips the mask entirely, so setmMaskColor(0) turns dimming off.
        if (mMaskColor != 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mMaskColor);
            // 画出扫描框外面的阴影部分，共四个部分
            Rect rect = mFramingRect;
            // 上
            canvas.drawRect(0, 0, width, mFramingRect.top, mPaint);
            // 左
            canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, mPaint);
            // 右
            canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, mPaint);
            // 下
            canvas.drawRect(0, rect.bottom + 1, width, height, mPaint);
        }
    }

    public void drawMaskBitmap(Canvas canvas) {

        if ( (mOriginMaskBitmap != null) && mIsShowMaskBitmap) {

            // A fresh paint is used because the CLEAR transfer mode must not leak into the shared
            // mPaint.
            Paint paint = new Paint();
            Point point = new Point();
            point.x = canvas.getWidth();
            point.y = canvas.getHeight();

            // The mask image is stretched to the whole canvas, then the frame area is cleared to
            // transparent so the preview shows through it.
            canvas.drawBitmap(mOriginMaskBitmap, null, new Rect(0, 0, point.x, point.y), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Rect rect = mFramingRect;
            canvas.drawRect(rect, paint);
        } else {
            drawMaskColor(canvas);
        }
    }

    /**
     * 将张图片放置在框内
     *
     * @param canvas
     */
    public void drawTipMaskBitmapInRect(Canvas canvas) {

        // The tip image is stretched to fill the frame exactly, so its aspect ratio is not kept.
        if ((tipBitmapToRect != null) && (mFramingRect != null)) {

            Paint paint = new Paint();
            int l = mFramingRect.left;
            int t = mFramingRect.top;
            int r = mFramingRect.right;
            int b = mFramingRect.bottom;
            canvas.drawBitmap(tipBitmapToRect, null, new Rect(l, t, r, b), paint);
        }
    }
    
    public void drawDecodeBitmap(Canvas canvas) {
        
        if(decodeBitmap != null) {
            int maxDecodeImageWidth = mFramingRect.width();
            int maxDecodeImageHeight = mFramingRect.height();
            // Scales the decoded image so that its longer side is a quarter of the frame's longer
            // side; a 800x600 image in a 918x579 frame gives scale 0.25 / (800 / 918) ≈ 0.287, or
            // about 230 px wide.
            float scale = 0.25f / ((float) Math.max(decodeBitmap.getWidth(), decodeBitmap.getHeight()) / Math.max(maxDecodeImageWidth, maxDecodeImageHeight));
            canvas.scale(scale, scale);
            // Coordinates are divided by scale because the canvas is already scaled, so the image
            // lands at the frame's top-left corner plus mCornerSize on screen.
            canvas.drawBitmap(decodeBitmap, mFramingRect.left / scale + mCornerSize / scale,
                    mFramingRect.top / scale + mCornerSize / scale, null);
            // Undoes the scale, so later drawing on this canvas is not shrunk.
            canvas.scale(1 / scale, 1 / scale);
        }
    }
    
    public void drawPreOrPicSize(Canvas canvas) {

        // Null or empty text draws nothing.
        if(TextUtils.isEmpty(preOrPicSize)) {
            return;
        }
        
        // The layout is built once with the canvas width at that moment; setPreOrPicSize clears it
        // so new text is laid out again.
        if (preOrPicSizeSl == null) {
            TextPaint tipTextPaint = new TextPaint();
            tipTextPaint.setAntiAlias(true);
            // Raw pixels, not sp, so the text does not follow the user's font scale.
            int tipTextSize = 21;
            tipTextPaint.setTextSize(tipTextSize);
            tipTextPaint.setColor(Color.WHITE);

            preOrPicSizeSl = new StaticLayout(preOrPicSize, tipTextPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F,
                    0.0F, false);
        }

        canvas.save();
        int marginBottom = 7;
        int textHeight = mFramingRect.bottom + marginBottom;
        // If the text would run past the bottom of the canvas below the frame, it is moved inside
        // the frame, 7 px above the bottom edge.
        if (textHeight > canvas.getHeight() - preOrPicSizeSl.getHeight()) {
            textHeight = mFramingRect.bottom - (marginBottom + preOrPicSizeSl.getHeight());
        }
        canvas.translate(0, textHeight);
        preOrPicSizeSl.draw(canvas);
        canvas.restore();
    }

    protected void drawBorderLine(Canvas canvas) {
        // A stroke is centred on the rectangle edges, so half of it falls inside the frame.
        if (mBorderSize > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(mBorderSize);
            canvas.drawRect(mFramingRect, mPaint);
        }
    }

    /**
     * 画四个直角线
     * @param canvas
     */
    protected void drawCornerLine(Canvas canvas) {
        // Each corner gets one horizontal and one vertical stroke of mCornerLength. With left 81,
        // half 4.5 and length 60, the top-left horizontal runs from x 76.5 to 136.5 and covers the
        // vertical stroke's outer half.
        if (mHalfCornerSize > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mCornerColor);
            mPaint.setStrokeWidth(mCornerSize);

            // 左上角
            canvas.drawLine(mFramingRect.left - mHalfCornerSize, mFramingRect.top, mFramingRect.left - mHalfCornerSize
                    + mCornerLength, mFramingRect.top, mPaint);
            canvas.drawLine(mFramingRect.left, mFramingRect.top - mHalfCornerSize, mFramingRect.left, mFramingRect.top - mHalfCornerSize
                    + mCornerLength, mPaint);
            // 右上角
            canvas.drawLine(mFramingRect.right + mHalfCornerSize, mFramingRect.top, mFramingRect.right + mHalfCornerSize - mCornerLength,
                    mFramingRect.top, mPaint);
            canvas.drawLine(mFramingRect.right, mFramingRect.top - mHalfCornerSize, mFramingRect.right, mFramingRect.top - mHalfCornerSize
                    + mCornerLength, mPaint);
            // 左下角
            canvas.drawLine(mFramingRect.left - mHalfCornerSize, mFramingRect.bottom, mFramingRect.left - mHalfCornerSize + mCornerLength,
                    mFramingRect.bottom, mPaint);
            canvas.drawLine(mFramingRect.left, mFramingRect.bottom + mHalfCornerSize, mFramingRect.left, mFramingRect.bottom + mHalfCornerSize
                    - mCornerLength, mPaint);
            // 右下角
            canvas.drawLine(mFramingRect.right + mHalfCornerSize, mFramingRect.bottom, mFramingRect.right + mHalfCornerSize - mCornerLength,
                    mFramingRect.bottom, mPaint);
            canvas.drawLine(mFramingRect.right, mFramingRect.bottom + mHalfCornerSize, mFramingRect.right, mFramingRect.bottom + mHalfCornerSize
                    - mCornerLength, mPaint);
        }
    }
    
    
    protected void drawVersionTipText(Canvas canvas) {
        
        if(!versionTip) {
            return;
        }
        
        // Text size and offsets are raw pixels; the text sits inside the frame near its
        // bottom-left corner.
        TextPaint tipPaint = new TextPaint();
        tipPaint.setAntiAlias(true);
        tipPaint.setTextSize(30);
        tipPaint.setColor(Color.RED);
        
        String showTip = "当前为测试版本请勿上线（正式版自动隐藏）";
        Rect rect = mFramingRect;
        int x = rect.left + 15;
        int y = rect.bottom - 20;
        canvas.drawText(showTip, x, y, tipPaint);
    }

    protected void drawAboutInfo(Canvas canvas) {
        
        if(!showAboutInfo) {
            return;
        }
        
        TextPaint aboutPaint = new TextPaint();
        aboutPaint.setAntiAlias(true);
        aboutPaint.setTextSize(30);
        aboutPaint.setColor(Color.LTGRAY);
        int aboutX = dp2px(context, 5);
        int aboutY = dp2px(context, 90);
        
        // The fallback line is drawn only when all three values are null; a partial set draws only
        // the rows whose values exist.
        if(takePhotoSize == null && scanPhotoSize == null && scanRectInPhoto == null ) {
            canvas.drawText("something is null", aboutX, aboutY + 120, aboutPaint);
            return;
        }
        
        // Rows are 30 px apart, starting 90dp from the top of the view, and the camera type string
        // shares the first row.
        if(takePhotoSize != null && scanPhotoSize != null) {
            canvas.drawText(useCameraType, aboutX, aboutY, aboutPaint);
            canvas.drawText("Pic:" + takePhotoSize.toString(), aboutX, aboutY + 30, aboutPaint);
            canvas.drawText("Pre:" + scanPhotoSize.toString(), aboutX, aboutY + 60, aboutPaint);
        }
        
        if(scanRectInPhoto != null) {
            canvas.drawText(scanRectInPhoto.toString(), aboutX, aboutY + 90, aboutPaint);
        }
    }
    
    protected void drawTipText(Canvas canvas) {
        if (TextUtils.isEmpty(mTipText)) {
            return;
        }
        if (mTipTextSl == null) {

            // The layout is cached and spans the canvas width with centred lines; setTipText, the
            // detect-tip setters and setmTipTextSize clear it so it is rebuilt here.
            mTipTextSl = new StaticLayout(mTipText, mTipPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
        }
        canvas.save();
        int marginBottom = 12;
        // Places the text 12 px above the frame; when that would start above the canvas top, it is
        // drawn 12 px inside the frame below its top edge instead.
        int textHeight = mFramingRect.top - marginBottom - mTipTextSl.getHeight();
        if (textHeight < 0) {
            textHeight = mFramingRect.top + marginBottom;
        }
        canvas.translate(0, textHeight);
        mTipTextSl.draw(canvas);
        canvas.restore();
    }
    
    
    /**
     * No redraw is requested, so the new text appears on the next onDraw.
     */
    public void setTipText(String txt) {
        mTipText = txt;
        mTipTextSl = null;
    }

    /**
     * Bits 1, 2, 4 and 8 select the top, left, bottom and right edges; for example 0x5 shows top
     * and bottom, and other bits are ignored.
     */
    public void setAlignmentLine(int line) {
        isTop = (line & 0x1) == 0x1;
        isLeft = (line & 0x2) == 0x2;
        isBottom = (line & 0x4) == 0x4;
        isRight = (line & 0x8) == 0x8;
        // postInvalidate rather than invalidate, so this may be called off the UI thread.
        postInvalidate();
    }
    
    /**
     * Bit i set means check i passed; the message is the one for the lowest clear bit among bits 0
     * to 4. For tip 3 (bits 0 and 1 set) bit 2 is the first clear one, so tips[2] is chosen.
     */
    public void setDetectTip(int tip) {
        mTipPaint.setColor(Color.RED);
        String[] tips = { "未检测到相应证件", "检测到证件过大", "检测到证件过小", "检测到证件可能存在模糊", "好像存在曝光区域" };

        String text = tips[0];
        int i = 0;
        for (; i < tips.length; i++) {
            if (((tip >> i) & 0x1) != 0x1) {
                text = tips[i];
                break;
            }
        }
        // 所有检测位都通过
        if(i >= tips.length) {
            mTipPaint.setColor(Color.WHITE);
            text = "证件识别中，请保持稳定";
        }
        mTipText = text;
        mTipTextSl = null;
    }
    
    /**
     * Unlike setDetectTip, tip is an index, not a bit mask; values outside 0 to 5 show the
     * fallback text with the number appended.
     */
    public void setIDCardDetectTip(int tip) {
        mTipPaint.setColor(Color.RED);
        String[] tips = { "未找到身份证", "图片超出取景区域", "图片太小", "图片太模糊", "图片曝光", "证件识别中，请保持稳定"};
        String text = "扫描检测返回参数异常:" + tip;
        if(tip >= 0 && tip < tips.length) {
            text = tips[tip];
        }
        // Only index 5 is shown in white; every other value keeps the red set above.
        if(tip == 5) {
            mTipPaint.setColor(Color.WHITE);
        }
        mTipText = text;
        mTipTextSl = null;
    }
    
    protected void drawAlignmentLine(Canvas canvas) {
        if (!mIsShowAlignmentLine) {
            return;
        }
        // Edges that are not flagged are still drawn, but with alpha 0, so they stay invisible.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mAlignmentColor);
        mPaint.setStrokeWidth(mAlignmentWidth);
        // 左线
        mPaint.setAlpha(isLeft ? 255 : 0);
        // Each line runs between the ends of the corner brackets, from top + length - half to
        // bottom - length + half, so it never overlaps them.
        canvas.drawLine(mFramingRect.left, mFramingRect.top + mCornerLength - mHalfCornerSize,
              mFramingRect.left,  mFramingRect.bottom - mCornerLength + mHalfCornerSize, mPaint);
        // 上线
        mPaint.setAlpha(isTop ? 255 : 0);
        canvas.drawLine(mFramingRect.left + mCornerLength - mHalfCornerSize, mFramingRect.top,
                mFramingRect.right - mCornerLength + mHalfCornerSize, mFramingRect.top, mPaint);
        // 右线
        mPaint.setAlpha(isRight ? 255 : 0);
        canvas.drawLine(mFramingRect.right, mFramingRect.top + mCornerLength - mHalfCornerSize,
                mFramingRect.right, mFramingRect.bottom - mCornerLength + mHalfCornerSize , mPaint);
        // 下线
        mPaint.setAlpha(isBottom ? 255 : 0);
        canvas.drawLine(mFramingRect.left + mCornerLength - mHalfCornerSize, mFramingRect.bottom,
                mFramingRect.right - mCornerLength + mHalfCornerSize, mFramingRect.bottom , mPaint);
    }

    
    private void drawScanLine(Canvas canvas) {

        if (!mIsShowScanLine) {
            return;
        }

        // Restores full alpha because drawAlignmentLine can leave the shared paint at alpha 0,
        // which would hide the bitmap branches.
        mPaint.setAlpha(255);
        if (leftToRight) {
            if (mGridScanLineBitmap != null) {
                RectF dstF = new RectF(mFramingRect.left + mHalfCornerSize + 0.5f, mFramingRect.top + mHalfCornerSize + mScanLineMargin,
                        mGridScanLineRight, mFramingRect.bottom - mHalfCornerSize - mScanLineMargin);
                // Takes the rightmost dstF.width() columns of the grid image, so the grid appears
                // to be uncovered as its right edge moves. With a 300 px image and a 120 px wide
                // target, columns 180 to 300 are used.
                Rect dst = new Rect((int) (mGridScanLineBitmap.getWidth() - dstF.width()), 0, mGridScanLineBitmap.getWidth(),
                        mGridScanLineBitmap.getHeight());
                // When the target is wider than the image, the whole image is used and the target
                // is moved to end at the moving edge, so the image is not stretched.
                if (dst.left < 0) {
                    dst.left = 0;
                    dstF.left = dstF.right - dst.width();
                }
                canvas.drawBitmap(mGridScanLineBitmap, dst, dstF, mPaint);
            } else if (mScanLineBitmap != null) {
                RectF dstF = new RectF(mScanLineLeft, mFramingRect.top + mHalfCornerSize + mScanLineMargin, mScanLineLeft
                        + mScanLineBitmap.getWidth(), mFramingRect.bottom - mHalfCornerSize - mScanLineMargin);
                canvas.drawBitmap(mScanLineBitmap, null, dstF, mPaint);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mScanLineColor);
                canvas.drawRect(mScanLineLeft, mFramingRect.top + mHalfCornerSize + mScanLineMargin, mScanLineLeft
                        + mScanLineSize, mFramingRect.bottom - mHalfCornerSize - mScanLineMargin, mPaint);
            }
        } else {
            if (mGridScanLineBitmap != null) {
                RectF dstF = new RectF(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mFramingRect.top + mHalfCornerSize + 0.5f,
                        mFramingRect.right - mHalfCornerSize - mScanLineMargin, mGridScanLineBottom);
                // Vertical form of the same cropping: the bottom dstF.height() rows of the grid
                // image fill the area above the moving edge.
                Rect dst = new Rect(0, (int) (mGridScanLineBitmap.getHeight() - dstF.height()), mGridScanLineBitmap.getWidth(),
                        mGridScanLineBitmap.getHeight());
                if (dst.top < 0) {
                    dst.top = 0;
                    dstF.top = dstF.bottom - dst.height();
                }
                canvas.drawBitmap(mGridScanLineBitmap, dst, dstF, mPaint);
            } else if (mScanLineBitmap != null) {
                RectF dstF = new RectF(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mScanLineTop, mFramingRect.right
                        - mHalfCornerSize - mScanLineMargin, mScanLineTop + mScanLineBitmap.getHeight());
                canvas.drawBitmap(mScanLineBitmap, null, dstF, mPaint);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mScanLineColor);
                canvas.drawRect(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mScanLineTop, mFramingRect.right
                        - mHalfCornerSize - mScanLineMargin, mScanLineTop + mScanLineSize, mPaint);
            }
        }       
    }
    
    
    private void moveScanLine() {

        if (!mIsShowScanLine) {
            return;
        }
        // Needed because a subclass or caller could reach here before onDraw has set the
        // rectangle.
        if (mFramingRect == null) {
            return;
        }

        // An empty frame, as returned for zero-size views, stops the animation because no further
        // redraw is posted.
        if (mFramingRect.height() > 0 && mFramingRect.width() > 0) {

            if (leftToRight) {
                if (mGridScanLineBitmap == null) {
                    // Pulls the line into the frame on the first frame, or after the frame has
                    // moved right past the old position.
                    if (mScanLineLeft < mFramingRect.left) {
                        mScanLineLeft = mFramingRect.left;
                    }
                    mScanLineLeft += mMoveStepDistance;
                    // The line's extent is the bitmap width when a bitmap is set, otherwise the
                    // drawn width mScanLineSize.
                    int lineSize = mScanLineSize;
                    if (mScanLineBitmap != null) {
                        lineSize = mScanLineBitmap.getWidth();
                    }
                    if (mIsScanLineReverse) {
                        // Reverse mode bounces, turning the step around when the line crosses
                        // either inner edge; otherwise the line jumps back to the start.
                        if ((mScanLineLeft + lineSize > mFramingRect.right - mHalfCornerSize) || mScanLineLeft < mFramingRect.left + mHalfCornerSize) {
                            mMoveStepDistance = -mMoveStepDistance;
                        }
                    } else {
                        if (mScanLineLeft + lineSize > mFramingRect.right - mHalfCornerSize) {
                            mScanLineLeft = mFramingRect.left + mHalfCornerSize + 0.5f;
                        }
                    }
                } else {
                    // The grid mode only wraps; it has no reverse mode.
                    mGridScanLineRight = mGridScanLineRight + mMoveStepDistance;
                    if (mGridScanLineRight > mFramingRect.right - mHalfCornerSize) {
                        mGridScanLineRight = mFramingRect.left + mHalfCornerSize + 0.5f;
                    }
                }
            } else {
                if (mGridScanLineBitmap == null) {
                    if (mScanLineTop < mFramingRect.top) {
                        mScanLineTop = mFramingRect.top;
                    }
                    mScanLineTop += mMoveStepDistance;
                    int lineSize = mScanLineSize;
                    if (mScanLineBitmap != null) {
                        lineSize = mScanLineBitmap.getHeight();
                    }
                    if (mIsScanLineReverse) {
                        if ((mScanLineTop + lineSize > mFramingRect.bottom - mHalfCornerSize) || mScanLineTop < mFramingRect.top + mHalfCornerSize) {
                            mMoveStepDistance = -mMoveStepDistance;
                        }
                    } else {
                        // With top 574, half 4.5, bottom 1153, size 3 and step 3, the line moves
                        // 577, 580 and so on until top + 3 > 1148.5, then restarts at 579.
                        if (mScanLineTop + lineSize > mFramingRect.bottom - mHalfCornerSize) {
                            mScanLineTop = mFramingRect.top + mHalfCornerSize + 0.5f;
                        }
                    }
                } else {
                    mGridScanLineBottom = mGridScanLineBottom + mMoveStepDistance;
                    if (mGridScanLineBottom > mFramingRect.bottom - mHalfCornerSize) {
                        mGridScanLineBottom = mFramingRect.top + mHalfCornerSize + 0.5f;
                    }
                }
            }

            // Only the frame area is redrawn, about every 5 ms, which keeps the animation running
            // without repainting the mask and text.
            postInvalidateDelayed(mAnimDelayTime, mFramingRect.left, mFramingRect.top, mFramingRect.right, mFramingRect.bottom);
        }
    }
    
    
    
    /**
     * Turns percentages into pixels: width is a share of view width, height is a share of that
     * width, and each edge is clamped into the view. For 1080x1920 with 50, 45, 85 and 63 this
     * gives Rect(81, 574, 999, 1153) after truncating to int.
     */
    private Rect calRect(int width, int height, float rectCenterXPercent, float rectCenterYPercent, float rectWidthPercent, float rectHeightPercent) {
        Rect rect = new Rect();
        float centerX = width * rectCenterXPercent / 100f;
        float centerY = height * rectCenterYPercent / 100f;
        float rectWidth = width * rectWidthPercent / 100f;
        float rectHeight = rectWidth * rectHeightPercent / 100f;
        float left = centerX - rectWidth / 2f;
        if (left < 0) {
            left = 0;
        }
        float right = centerX + rectWidth / 2f;
        if (right > width) {
            right = width;
        }
        float top = centerY - rectHeight / 2f;
        if (top < 0) {
            top = 0;
        }
        float bottom = centerY + rectHeight / 2f;
        if (bottom > height) {
            bottom = height;
        }
        rect.left = (int) left;
        rect.top = (int) top;
        rect.right = (int) right;
        rect.bottom = (int) bottom;
        return rect;
    }
    
    protected Rect calRectByPercent(int width, int height, float rectCenterXPercent, float rectCenterYPercent, float rectWidthPercent,
            float rectHeightPercent) {
        Rect rect = new Rect();
        // Any zero or negative size or percentage returns an empty Rect(0, 0, 0, 0), which
        // switches the scan line off.
        if (width <= 0 || height <= 0 || rectCenterXPercent <= 0 || rectCenterYPercent <= 0 || rectWidthPercent <= 0 || rectHeightPercent <= 0) {
            return rect;
        }
        // Distance from the centre to the nearer side, in percent; the width is capped at twice
        // that so it cannot clip. A centre of 70 allows at most 60%.
        float initRectCenterXPercent = (rectCenterXPercent > 50) ? 100 - rectCenterXPercent : rectCenterXPercent;
        rectWidthPercent = (rectWidthPercent > initRectCenterXPercent * 2) ? (initRectCenterXPercent * 2) : rectWidthPercent;
        float initRectCenterYPercent = (rectCenterYPercent > 50) ? 100 - rectCenterYPercent : rectCenterYPercent;
        // If half the frame height exceeds the room to the nearer top or bottom edge, the width is
        // reduced until the height fits exactly. For 1080x600, centre 45, width 85 and height 63,
        // the limit is 270 px, so the width becomes about 79.4% (857 px) and the height 540 px.
        if (((width * rectWidthPercent) / 100f * (rectHeightPercent / 100f)) / 2f > (initRectCenterYPercent * height) / 100f) {
            rectWidthPercent = (((initRectCenterYPercent * height) * 2) / 100f / (rectHeightPercent / 100f)) / width * 100f;
        }
        // 横屏时框高不超过高度的 90%
        if(viewWidth > viewHeight) {
            float initHeight = height * 0.9f;
            if((width * rectWidthPercent)/100f * rectHeightPercent / 100f > initHeight) {
                rectWidthPercent = (initHeight / (rectHeightPercent / 100f)) / width * 100f;
            }
        }
        return calRect(width, height, rectCenterXPercent, rectCenterYPercent, rectWidthPercent, rectHeightPercent);
    }
    
    /**
     * 设置预览或图片尺寸
     */
    public void setPreOrPicSize(String text) {
        // Clearing the layout makes drawPreOrPicSize rebuild it with the new text.
        this.preOrPicSize = text;
        this.preOrPicSizeSl = null;
    }
    
    /**
     * 设置要显示的解码图片
     */
    public void setDecodeBitmap(Bitmap decodeBitmap) {
        this.decodeBitmap = decodeBitmap;
        postInvalidate();
    }
    
    /**
     * The result is truncated toward zero, so fractional pixels are dropped.
     */
    public int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest dp for non-negative input.
        return (int) (pxValue / scale + 0.5f);
    }

    public int sp2px(Context context, float sp) {
        // Unlike dp2px, this also follows the user's font scale setting.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public int getRectCenterXPercent() {
        return rectCenterXPercent;
    }

    public void setRectCenterXPercent(int rectCenterXPercent) {
        // Position and size setters take effect on the next onDraw, since the rectangle is
        // recomputed there.
        this.rectCenterXPercent = rectCenterXPercent;
    }

    public int getRectCenterYPercent() {
        return rectCenterYPercent;
    }

    public void setRectCenterYPercent(int rectCenterYPercent) {
        this.rectCenterYPercent = rectCenterYPercent;
    }

    public int getRectPortraitWidthPercent() {
        return rectPortraitWidthPercent;
    }

    public void setRectPortraitWidthPercent(int rectPortraitWidthPercent) {
        this.rectPortraitWidthPercent = rectPortraitWidthPercent;
    }

    public int getRectPortraitHeightPercentByWidth() {
        return rectPortraitHeightPercentByWidth;
    }

    public void setRectPortraitHeightPercentByWidth(int rectPortraitHeightPercentByWidth) {
        this.rectPortraitHeightPercentByWidth = rectPortraitHeightPercentByWidth;
    }

    public int getRectLandscapeWidthPercent() {
        return rectLandscapeWidthPercent;
    }

    public void setRectLandscapeWidthPercent(int rectLandscapeWidthPercent) {
        this.rectLandscapeWidthPercent = rectLandscapeWidthPercent;
    }

    public int getRectLandscapeHeightPercentByWidth() {
        return rectLandscapeHeightPercentByWidth;
    }

    public void setRectLandscapeHeightPercentByWidth(int rectLandscapeHeightPercentByWidth) {
        this.rectLandscapeHeightPercentByWidth = rectLandscapeHeightPercentByWidth;
    }

    public int getmCornerColor() {
        return mCornerColor;
    }

    public void setmCornerColor(int mCornerColor) {
        this.mCornerColor = mCornerColor;
    }

    public int getmCornerLength() {
        return mCornerLength;
    }

    public void setmCornerLength(int mCornerLength) {
        this.mCornerLength = mCornerLength;
    }

    public int getmCornerSize() {
        return mCornerSize;
    }

    public void setmCornerSize(int mCornerSize) {
        // The half width is kept in step because the corner, alignment and scan-line code read
        // only mHalfCornerSize.
        this.mCornerSize = mCornerSize;
        this.mHalfCornerSize = 1.0f * mCornerSize / 2;
    }

    public int getmAlignmentColor() {
        return mAlignmentColor;
    }

    public void setmAlignmentColor(int mAlignmentColor) {
        this.mAlignmentColor = mAlignmentColor;
    }

    public boolean ismIsShowAlignmentLine() {
        return mIsShowAlignmentLine;
    }

    public void setmIsShowAlignmentLine(boolean mIsShowAlignmentLine) {
        this.mIsShowAlignmentLine = mIsShowAlignmentLine;
    }

    public int getmAlignmentWidth() {
        return mAlignmentWidth;
    }

    public void setmAlignmentWidth(int mAlignmentWidth) {
        this.mAlignmentWidth = mAlignmentWidth;
    }

    public int getmMaskColor() {
        return mMaskColor;
    }

    public void setmMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
    }

    public Rect getmFramingRect() {
        // Returns the object from the last onDraw, which is replaced on each draw; it is null
        // before the first draw.
        return mFramingRect;
    }

    public int getmTipTextSize() {
        return mTipTextSize;
    }

    public void setmTipTextSize(int mTipTextSize) {
        this.mTipTextSize = mTipTextSize;
        // The cached layout was measured with the old size, so it is cleared to force a new line
        // breaking.
        mTipPaint.setTextSize(mTipTextSize);
        mTipTextSl = null;
    }

    public int getmTipTextColor() {
        return mTipTextColor;
    }

    public void setmTipTextColor(int mTipTextColor) {
        this.mTipTextColor = mTipTextColor;
        // Changes colour only; a later setDetectTip or setIDCardDetectTip overrides it with red or
        // white.
        mTipPaint.setColor(mTipTextColor);
    }

    public Bitmap getTipBitmapToRect() {
        return tipBitmapToRect;
    }

    public void setTipBitmapToRect(Bitmap tipBitmapToRect) {
        this.tipBitmapToRect = tipBitmapToRect;
        // Redraws at once so the image appears without waiting for another change.
        postInvalidate();
    }

    public boolean ismIsShowScanLine() {
        return mIsShowScanLine;
    }

    public void setmIsShowScanLine(boolean mIsShowScanLine) {
        // Turning this on does not start the animation by itself; the next onDraw draws the line
        // and schedules the following frames.
        this.mIsShowScanLine = mIsShowScanLine;
    }

    public int getmScanLineSize() {
        return mScanLineSize;
    }

    public void setmScanLineSize(int mScanLineSize) {
        this.mScanLineSize = mScanLineSize;
    }

    public int getmScanLineColor() {
        return mScanLineColor;
    }

    public void setmScanLineColor(int mScanLineColor) {
        this.mScanLineColor = mScanLineColor;
    }

    public boolean isVersionTip() {
        return versionTip;
    }

    public void setVersionTip(boolean versionTip) {
        this.versionTip = versionTip;
    }

    public CameraSize getTakePhotoSize() {
        return takePhotoSize;
    }

    public void setTakePhotoSize(CameraSize takePhotoSize) {
        // Redraws so that the debug rows show the new size when drawAboutInfo is on.
        this.takePhotoSize = takePhotoSize;
        postInvalidate();
    }

    public CameraSize getScanPhotoSize() {
        return scanPhotoSize;
    }

    public void setScanPhotoSize(CameraSize scanPhotoSize) {
        this.scanPhotoSize = scanPhotoSize;
        postInvalidate();
    }

    public Rect getScanRectInPhoto() {
        return scanRectInPhoto;
    }

    public void setScanRectInPhoto(Rect scanRectInPhoto) {
        // No redraw is requested here, unlike the two size setters.
        this.scanRectInPhoto = scanRectInPhoto;
    }

    public boolean isShowAboutInfo() {
        return showAboutInfo;
    }

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
    }
    
    public String getUseCameraType() {
        return useCameraType;
    }

    public void setUseCameraType(String useCameraType) {
        this.useCameraType = useCameraType;
    }
}
