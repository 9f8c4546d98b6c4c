/*
 * Draws an overlay with a coloured background, a transparent window centred in the view that can
 * be dimmed, a frame with two horizontal guide lines, the detected rectangles, and stroked
 * quadrants flagged by outside code. Callers set public fields such as frame size, detection
 * results, region flags, glare and focus values, and then trigger a redraw. On each pass, onDraw
 * reads all of these fields and recomputes the window position, the left and top percentages and
 * the four quadrant bounds. A listener, if set, receives the view's width and height whenever its
 * size changes.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenmevia.client.ImageProcessingSDK;
import com.belralor.com.FormKeyManager;
import com.belralor.com.TemplateEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Rect;

public class FastFillView extends View
{
	/**
	 * Holds org.opencv.core.Rect entries. onDraw strokes entry i with the i-th paint in
	 * rectPaints. The template block runs only when there is exactly one entry and it is not null.
	 */
	public Vector detectedRects = new Vector();
	
	/**
	 * Quadrant bounds in view coordinates, rebuilt on every onDraw from the centred frame; they
	 * stay null until the first draw.
	 */
	private RectF region0Bounds;
	private RectF region1Bounds;
	private RectF region2Bounds;
	private RectF region3Bounds;
	
	/**
	 * Each true flag strokes one quadrant, and which quadrant that is depends on mirrored.
	 */
	public boolean region0Detected;
	public boolean region1Detected;
	public boolean region2Detected;
	public boolean region3Detected;
	
	/**
	 * Glare and focus values appear as text only when ImageProcessingSDK debug mode is on and the
	 * matching region flag is set.
	 */
	public int region0Glare;
	public int region1Glare;
	public int region2Glare;
	public int region3Glare;
	
	public int region0Focus;
	public int region1Focus;
	public int region2Focus;
	public int region3Focus;
	
	/**
	 * Four stroke paints (green, yellow, blue, black), indexed in step with detectedRects.
	 */
	private Vector rectPaints = new Vector();
	
	public Paint clearPaint;
	public Paint dimPaint;
	public Paint framePaint;
	public Paint sidesPaint;
	public Paint regionStrokePaint;
	public Paint textPaint;
	public Paint backgroundPaint;
	public Paint markerPaint;
	public Paint highlightPaint;
	
	/**
	 * Stroke width for framePaint and sidesPaint. onDraw re-applies it before drawing, so a change
	 * takes effect on the next redraw.
	 */
	public float strokeWidth;
	public float scale;
	public float topLinePercent;
	public float bottomLinePercent;
	
	/**
	 * Only the widths and heights of frameBounds and viewBounds are read; the frame is centred
	 * inside the view rather than placed at frameBounds' own left and top.
	 */
	public RectF frameBounds;
	public RectF viewBounds;
	public RectF templateBounds;

	private OnSizeFoundListener sizeFoundListener;
	
	public interface OnSizeFoundListener
	{
		public void onSizeFound(int width,int height);
	}
	
	public void setOnCanvasSizeFound(OnSizeFoundListener l){
		this.sizeFoundListener = l;
	}
	
	public OnSizeFoundListener getOnCanvasSizeFound(){
		return sizeFoundListener;
	}
	
	/**
	 * The software layer gives the view its own bitmap, so the CLEAR paint used in onDraw erases
	 * pixels to transparent and lets whatever lies beneath the view show through.
	 */
	public FastFillView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);
	}
	
	/**
	 * Builds every paint once. framePaint and sidesPaint take strokeWidth as it stands now, and
	 * onDraw re-applies it on each draw. Text size scales with screen density, so 15 × 2.0 gives
	 * 30 px.
	 */
	protected void initPaints()
	{
		frameBounds = new RectF();
		viewBounds = new RectF();
		dimPaint = new Paint();
		dimPaint.setColor(android.graphics.Color.parseColor("#70000000"));
		dimPaint.setStyle(Paint.Style.FILL);
		framePaint = new Paint();
		framePaint.setColor(android.graphics.Color.parseColor("#ff00ff00"));
		framePaint.setStrokeWidth(strokeWidth);
		framePaint.setStyle(Paint.Style.STROKE);
		sidesPaint = new Paint();
		sidesPaint.setColor(android.graphics.Color.parseColor("#ff00ff00"));
		sidesPaint.setStrokeWidth(strokeWidth);
		sidesPaint.setStyle(Paint.Style.STROKE);
		regionStrokePaint = new Paint();
		regionStrokePaint.setColor(android.graphics.Color.parseColor("#ff0000"));
		regionStrokePaint.setStrokeWidth(10);
		regionStrokePaint.setStyle(Paint.Style.STROKE);
		textPaint = new Paint();
		textPaint.setColor(android.graphics.Color.parseColor("#ff0000"));
		textPaint.setStyle(Paint.Style.FILL);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(15 * density);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(android.graphics.Color.parseColor("#487D95"));
		rectPaints.add(createPaint("#ff00ff00"));
		rectPaints.add(createPaint("#ffffff00"));
		rectPaints.add(createPaint("#ff0000ff"));
		rectPaints.add(createPaint("#ff000000"));
		markerPaint = new Paint();
		markerPaint.setColor(android.graphics.Color.parseColor("#ffff0000"));
		markerPaint.setStrokeWidth(10);
		markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// CLEAR mode sets covered pixels to fully transparent whatever the paint's colour.
		clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		highlightPaint = new Paint();
		highlightPaint.setColor(android.graphics.Color.YELLOW);
		highlightPaint.setStyle(Paint.Style.FILL);
	}
	
	private float	halfStrokeWidth = strokeWidth / 2f;
	private float leftPercentage=0;
	private float topPercentage=0;
	
	public float getLeftPercentage() {
		return leftPercentage;
	}

	public float getTopPercentage() {
		return topPercentage;
	}

	/**
	 * A value set here lasts only until the next onDraw, which recomputes both percentages from
	 * the frame position.
	 */
	public void setLeftPercentage(float leftPercentage) {
		this.leftPercentage = leftPercentage;
	}

	public void setTopPercentage(float topPercentage) {
		this.topPercentage = topPercentage;
	}

	/**
	 * Switches for the template block, the detected-rect pass and the dim fill in onDraw.
	 */
	public boolean drawTemplateOverlay = true;
	public boolean drawDetectedRects = true;
	public boolean drawDimFill = true;
	
	/**
	 * When true, the frame and guide lines use sidesPaint instead of framePaint.
	 */
	private boolean sidesOn = false;
	
	public void setSidesOn(boolean on)
	{
		sidesOn = on;
	}
	
	/**
	 * True keeps each region flag on its own quadrant; false moves it one quadrant clockwise.
	 */
	public boolean mirrored = true;
	
	public List pointListA = new ArrayList();
	public List pointListB = new ArrayList();
	
	public List templateEntries = new ArrayList();
	
	/**
	 * Replaces the current entries with template.frames. templateBounds becomes a rectangle at the
	 * origin, numerator wide and denominator tall.
	 */
	public void setTemplate(FormKeyManager template)
	{
		try{
			templateEntries.clear();
		}catch(Exception ex){
			Log.d("SDK", "Overlay::: setTemplate exc "+ex);
		}
		templateEntries.addAll(template.frames);
		templateBounds = new RectF(0,0,template.numerator,template.denominator);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		canvas.getWidth();
		canvas.getHeight();
		// Centres the frame in the view: with a 1000×800 view and an 800×600 frame, left is 100
		// and top is 100.
		float left = (viewBounds.width()-frameBounds.width())/2;
		float top = (viewBounds.height()-frameBounds.height())/2;
		
		// Offsets as percentages of the view's actual size, so 100 px of a 1000 px wide view gives
		// 10. This is float division, so a zero width yields infinity or NaN instead of throwing.
		leftPercentage = (left * 100)/getWidth();
		topPercentage = (top * 100)/getHeight();

		//draw the background first
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
	
		// The background is already painted, so clearing this rectangle next leaves a transparent
		// hole that the background cannot refill; reversing the order would hide the hole.
		RectF frameRect = new RectF(left,top,left+frameBounds.width(),top+frameBounds.height());
	
		//clear the frame area, then dim it if enabled
		canvas.drawRect(frameRect, clearPaint);
		
		// Half-transparent black drawn over the cleared window, darkening what shows through it.
		if(drawDimFill)
			canvas.drawRect(frameRect, dimPaint);
		
		//split the frame into four quadrants
		float width = frameBounds.width();
		float height = frameBounds.height();
		// Quadrants 0 to 3 are top-left, top-right, bottom-left and bottom-right. An 800×600 frame
		// at (100,100) gives region0 (100,100,500,400) and region3 (500,400,900,700).
		float halfWidth = width/2;
		float halfHeight = height/2;
		region0Bounds = new RectF(left,top,left+halfWidth,top+halfHeight);
		region1Bounds = new RectF(left+halfWidth,top,left+halfWidth+halfWidth,top+halfHeight);
		region2Bounds = new RectF(left,top+halfHeight,left+halfWidth,top+halfHeight+halfHeight);
		region3Bounds = new RectF(left+halfWidth,top+halfHeight,left+halfWidth+halfWidth,top+halfHeight+halfHeight);
		
		framePaint.setStrokeWidth(strokeWidth);
		sidesPaint.setStrokeWidth(strokeWidth);
		
		if(sidesOn)
		{
			canvas.drawRect(frameRect,sidesPaint);
			
			// Each guide line spans the full frame width, placed topLinePercent (or, below,
			// bottomLinePercent) of the frame height under the frame top.
			canvas.drawLine(frameRect.left,frameRect.top+frameRect.height()*(topLinePercent/100),frameRect.left+frameRect.width(),
					frameRect.top+frameRect.height()*(topLinePercent/100),sidesPaint);
			
			canvas.drawLine(frameRect.left,frameRect.top+frameRect.height()*(bottomLinePercent/100),frameRect.left+frameRect.width(),
					frameRect.top+frameRect.height()*(bottomLinePercent/100),sidesPaint);
		}
		else
		{
			canvas.drawRect(frameRect,framePaint);

			canvas.drawLine(frameRect.left,frameRect.top+frameRect.height()*(topLinePercent/100),frameRect.left+frameRect.width(),
					frameRect.top+frameRect.height()*(topLinePercent/100),framePaint);
			
			canvas.drawLine(frameRect.left,frameRect.top+frameRect.height()*(bottomLinePercent/100),frameRect.left+frameRect.width(),
					frameRect.top+frameRect.height()*(bottomLinePercent/100),framePaint);
		}
		
		if(drawDetectedRects)
		{			
			// Rects are drawn in their own coordinates, with no scale or frame offset. Rect i
			// takes paint i, and null entries are skipped.
			for(int i=0;i<detectedRects.size();i++)
			{
				org.opencv.core.Rect r = (org.opencv.core.Rect)detectedRects.get(i);
	
				if(r!=null)
				{
					if(mirrored)
						canvas.drawRect(r.x,r.y,r.x+r.width,r.y+r.height,(Paint)rectPaints.get(i));
					else
						canvas.drawRect(r.x,r.y,r.x+r.width,r.y+r.height,(Paint)rectPaints.get(i));
				}
			}
		}
		
		//draw template
		if(drawTemplateOverlay && detectedRects.size()==1 && detectedRects.get(0)!=null && templateEntries!=null && templateBounds!=null)
		{ 
			Rect  r = (Rect)detectedRects.get(0);
	
			// Maps the rect into view coordinates by multiplying by scale and adding the frame
			// offset; br() is the bottom-right corner. For example, x 10, width 50, scale 2 and
			// left 100 give a horizontal span from 120 to 220.
			RectF docRect = new RectF(r.x*scale+left,r.y*scale+top,(float)(r.br().x*scale+left),(float)(r.br().y*scale+top));
			// View pixels per template unit on each axis: a 400 px wide document over a template
			// 200 wide gives 2.
			float scaleX = docRect.width()/templateBounds.width();
			float scaleY = docRect.height()/templateBounds.height();
			for(Object entry : templateEntries) 
			{
				TemplateEntry.cast(entry);
				
				try
				{
					throw null;
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		}

		//when not mirrored, each region is marked on the rotated quadrant
		String text = "";
		// Mirrored keeps region N on quadrant N. Otherwise regions 0, 1, 2 and 3 go to quadrants
		// 1, 3, 0 and 2: top-left to top-right, top-right to bottom-right, bottom-left to
		// top-left, and bottom-right to bottom-left.
		if(mirrored)
		{
			if(region0Detected)
			{
				canvas.drawRect(region0Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					// The debug label uses the quadrant's left edge as x and its vertical centre
					// as the text baseline.
					text = "Glare : " + region0Glare + "\n Focus : " + region0Focus;
					canvas.drawText(text, region0Bounds.left, region0Bounds.centerY(), textPaint);
				}
			}

			if(region1Detected)
			{
				canvas.drawRect(region1Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region1Glare + "\n Focus : " + region1Focus;
					canvas.drawText(text, region1Bounds.left, region1Bounds.centerY(), textPaint);
				}
			}

			if(region2Detected)
			{
				canvas.drawRect(region2Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region2Glare + "\n Focus : " + region2Focus;
					canvas.drawText(text, region2Bounds.left, region2Bounds.centerY(), textPaint);
				}
			}

			if(region3Detected)
			{
				canvas.drawRect(region3Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region3Glare + "\n Focus : " + region3Focus;
					canvas.drawText(text, region3Bounds.left, region3Bounds.centerY(), textPaint);
				}
			}
		}
		else
		{
			if(region0Detected)
			{
				canvas.drawRect(region1Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region0Glare + "\n Focus : " + region0Focus;
					canvas.drawText(text, region1Bounds.left, region1Bounds.centerY(), textPaint);
				}
			}

			if(region1Detected)
			{
				canvas.drawRect(region3Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region1Glare + "\n Focus : " + region1Focus;
					canvas.drawText(text, region3Bounds.left, region3Bounds.centerY(), textPaint);
				}
			}

			if(region2Detected)
			{
				canvas.drawRect(region0Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region2Glare + "\n Focus : " + region2Focus;
					canvas.drawText(text, region0Bounds.left, region0Bounds.centerY(), textPaint);
				}
			}

			if(region3Detected)
			{
				canvas.drawRect(region2Bounds, regionStrokePaint);
				if(ImageProcessingSDK.isEnableDebug()) {
					text = "Glare : " + region3Glare + "\n Focus : " + region3Focus;
					canvas.drawText(text, region2Bounds.left, region2Bounds.centerY(), textPaint);
				}
			}
		}
	}				
	
	
	/**
	 * Makes a 2 px stroke paint in the given colour. parseColor accepts #RRGGBB or #AARRGGBB and
	 * throws IllegalArgumentException for anything else.
	 */
	public Paint createPaint(String colorID)
	{
		Paint p = new Paint();
		p.setColor(android.graphics.Color.parseColor(colorID));
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		return p;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Forwards every size change to the listener if one is set, including the first layout
		// from 0×0.
		if(sizeFoundListener!=null)
			sizeFoundListener.onSizeFound(w,h);
	}
	
	
}
