/*
 * Transparent surface over the content that paints up to three buttons and maps touches on them to
 * button ids. Each setter for a button path enables that button and stores its asset image, and
 * layoutButtons then computes the button areas and redraws, so the setters must run before layout.
 * Every draw clears the whole surface and repaints each area from its asset. A release inside an
 * area is reported to the host as that button's id. clearButtons empties everything until buttons
 * are set again.
 */
package kr.dravibex;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DravibexView extends SurfaceView {
	
	/**
	 * Alpha out of 255, used to dim a button while it is pressed.
	 */
	private final int pressedAlpha = 100;
	
	private Context context;
	private ErrorListener host;
	// button id (0: close, 1: replay, 2: sound) -> area
	private HashMap<Integer, Rect> rects = new HashMap<Integer, Rect>();
    private SurfaceHolder holder;
	
	/**
	 * Sizes in dp; the constructor converts them to pixels once, so at density 2 a button is 70 px
	 * with a 10 px margin.
	 */
	private int buttonSize = 35;
	private int buttonMargin = 5;
	
	private boolean closeEnabled = false;
	private boolean replayEnabled = false;
	private boolean soundEnabled = false;
	
	private String closePath = "";
	private String replayPath = "";
	private String soundPath = "";
	private String customClosePath = "";
	
	public DravibexView(Context context, ErrorListener host) {
		super(context);
		this.context = context;
		this.host = host;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(metrics);
        buttonSize = (int)(buttonSize * metrics.density);
        buttonMargin  = (int)(buttonMargin * metrics.density);

        holder = getHolder();
		// A translucent format lets the content beneath show around the buttons.
		holder.setFormat(PixelFormat.TRANSLUCENT);
	}
	
	/**
	 * 터치 애드 버튼 레이아웃 
	 * @param adY
	 */
	public final void layoutButtons(final float adY) {
		// 순서는 오른쪽에서 왼쪽으로
		// 닫기 - 소리 - 재생 순서
		// Buttons are placed right to left, starting one button width plus the margin in from the
		// right edge.
		int x = getWidth() - buttonSize - buttonMargin;
		// adY is a fraction of the height: with a height of 1000 and an adY of 0.05, the row's top
		// is at 50 px.
		final int y = (int)(getHeight() * adY);

		// Each enabled button moves x left by one button width with no gap; for width 720, size 70
		// and margin 10, close spans 640 to 710 and sound starts at 570.
		if (closeEnabled) {
			rects.put(0, new Rect(x, y, x + buttonSize, y + buttonSize));
			x -= buttonSize;
		}
		if (soundEnabled) {
			rects.put(2, new Rect(x, y, x + buttonSize, y + buttonSize));
			x -= buttonSize;
		}
		
		if (replayEnabled) {
			rects.put(1, new Rect(x, y, x + buttonSize, y + buttonSize));
		}
		redraw();
	}
	
	/**
	 * 다시그리기
	 */
	public final void redraw() {
        // Locking the holder stops redraw, clearButtons and setMenuAlpha from drawing at the same
        // time.
        synchronized (holder) {
            Canvas c = holder.lockCanvas();
            
            if (c != null) {
                try {
                	// Clearing to transparent first removes anything drawn before.
                	c.drawColor(0, PorterDuff.Mode.CLEAR);
                	if(rects.size() != 0) {
                		for (Integer i : rects.keySet()) {
        					Rect rect = rects.get(i);
        					final String path = pathForButton(i);
        					drawButton(c, path, rect, null);
        				}
                		
                	}
                }
                finally {
                	holder.unlockCanvasAndPost(c);
                }
            }
        }
    }
	
	/**
	 * 버튼을 삭제한다.
	 */
	public final void clearButtons() {
        synchronized (holder) {
        	// Disables every button and drops its area, so touches stop hitting and a later layout
        	// shows only the buttons set again.
        	rects.clear();
        	closeEnabled = false;
        	replayEnabled = false;
        	soundEnabled = false;
            Canvas c = holder.lockCanvas();
            
            if (c != null) {
                try {
                	c.drawColor(0, PorterDuff.Mode.CLEAR);
                }
                finally {
                	holder.unlockCanvasAndPost(c);
                }
            }
        }
	}

	/**
	 * On ACTION_DOWN the touched button is drawn dimmed and the others normally; any other action
	 * except a move redraws all the buttons at full alpha.
	 */
	public void setMenuAlpha(final int touchX, final int touchY, final int action) {
		final Paint paint = new Paint();
		paint.setAlpha(pressedAlpha);
		
        synchronized (holder) {
            Canvas c = holder.lockCanvas();
            
            if (c != null) {
                try {
                	c.drawColor(0, PorterDuff.Mode.CLEAR);
                	if(rects.size() != 0) {
                		for (Integer i : rects.keySet()) {
        					Rect rect = rects.get(i);
        					
        					if(rect.contains(touchX, touchY) && action == MotionEvent.ACTION_DOWN) {
        						final String path = pathForButton(i);
        						drawButton(c, path, rect, paint);
        					} else if(action != MotionEvent.ACTION_MOVE) {
        						final String path = pathForButton(i);
        						drawButton(c, path, rect, null);
        					}
        				}
                		
                	}
                }
                finally {
                	holder.unlockCanvasAndPost(c);
                }
            }
        }
	}
	
	/**
	 * Decodes the asset on every draw, scales it to the button size and recycles the scaled copy;
	 * if the asset cannot be opened, the error is printed and that area stays blank.
	 */
	private void drawButton(Canvas canvas, String path, final Rect rect, Paint paint) {
		AssetManager assetManager = context.getAssets();
		if(assetManager != null) {
			 InputStream is = null;
			 try {
				 is = assetManager.open(path);
				 final Bitmap decoded = BitmapFactory.decodeStream(is);
				 final Bitmap bitmap = Bitmap.createScaledBitmap(decoded, buttonSize, buttonSize, true);
		         canvas.drawBitmap(bitmap, null, rect, paint);
		         bitmap.recycle();
			 } catch (IOException e) {
				e.printStackTrace();
			 } finally {
				 if(is != null) {
					 try {
						 is.close();
					 } catch (IOException e) {
						e.printStackTrace();
					 }
				 }
			 }
		 }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass result is ignored; consumption depends only on the button hit test.
		super.onTouchEvent(event);
		final int touchX = (int)event.getX();
		final int touchY = (int)event.getY();
		final int action = event.getAction();
		
		if(action != MotionEvent.ACTION_MOVE) {
			setMenuAlpha(touchX, touchY, action);
		}
		
		// Returning false outside the buttons leaves the touch to the views below, and a press
		// that starts outside never delivers its release here.
		return dispatchTouch(touchX, touchY, action);
	}
	
	/**
	 * 터치 처리
	 * @param x 터치 x 위치
	 * @param y 터치 y 위치
	 */
	private boolean dispatchTouch(int x, int y, int action) {
		synchronized (rects) {
			if(rects.size() != 0) {
				for (Integer i : rects.keySet()) {
					Rect rect = rects.get(i);
					if(rect.contains(x, y)) {
						// Only a release inside the area fires the button; a press inside still
						// consumes the event.
						if(action == MotionEvent.ACTION_UP) {
							// Reports the button id through the error callback;
							// DravibexLayout.onError treats it as a button press.
							host.onError(i);
						}
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public void setClosePath(String closePath) {
		closeEnabled = true;
		this.closePath = closePath;
	}
	
	public void setReplayPath(String replayPath) {
		replayEnabled = true;
		this.replayPath = replayPath;
	}
	
	public void setSoundPath(String soundPath) {
		soundEnabled = true;
		this.soundPath = soundPath;
	}
	
	public void setCustomClosePath(String customClosePath) {
		this.customClosePath = customClosePath;
	}
	
	/**
	 * A non-empty custom close image overrides the default close path; unknown ids give an empty
	 * path.
	 */
	private String pathForButton(int button) {
		String path = "";
		switch(button) {
		case 0: // close
			path = (customClosePath != null && !customClosePath.equals("")) ? customClosePath : closePath;
			break;
		case 1: // replay
			path = replayPath;
			break;
		case 2: // sound
			path = soundPath;
			break;
		}
		
		return path;
	}
}
