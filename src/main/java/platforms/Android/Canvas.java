/*
 * A SurfaceView that hosts the game. It registers itself for surface callbacks, hands drawing to
 * the shared SurfaceRenderer, and creates the CupidGameScreen engine the first time its surface
 * appears. Touch events reach an SDK-dependent handler only once the engine exists, while the back
 * and menu keys go straight to the engine's menu. Size changes are passed on only when they fit
 * the orientation the manifest declares for the game activity, which defaults to portrait. Most
 * public methods forward to the renderer.
 */
package platforms.Android;

import app.CupidGameScreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Canvas extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	private SurfaceRenderer renderer;
	private TouchHandler inputHandler;
	/**
	 * Null until the first surfaceCreated; touch and resize forwarding both check it.
	 */
	CupidGameScreen engine;
	private boolean paused = false;
	/**
	 * Keeps the engine from being created again when the surface is recreated.
	 */
	private boolean surfaceReady;
	private int screenOrientation;
	private Context context;
	
	public Canvas(Context context)
	{
		super(context);
		this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
		this.context = context;
		
		initInputHandler();
		setupSurface();
		
		setFocusableInTouchMode(true);
		requestFocus();
		
		PackageManager pm;
		ActivityInfo ai;
		try
		{
			if((pm = context.getPackageManager()) != null)
			{
				// A missing activity entry is swallowed below, leaving the portrait default in
				// place.
				if((ai = pm.getActivityInfo(new ComponentName(context, SolonGame.class), 0)) != null)
					screenOrientation = ai.screenOrientation;
			}
		}
		catch(PackageManager.NameNotFoundException nnfe){}
	}
	
	/**
	 * Build.VERSION.SDK is a string, so it is parsed; API level 7 and up gets
	 * ApiLevel7TouchHandler.
	 */
	private void initInputHandler()
	{
		// SDK versions below 7 use the basic touch handler
		if (Integer.parseInt(Build.VERSION.SDK) < 7)
		{
			inputHandler = new CanvasTouchHandler(this);
		}
		else
		{
			inputHandler = new ApiLevel7TouchHandler(this);
		}
	}
	
	private void setupSurface()
	{
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		renderer = SurfaceRenderer.getInstance();
		// Marks the surface as lost until surfaceCreated reports it available.
		renderer.onSurfaceLost();
	}
	
	public void startGame(){
		renderer.targetWidth = CupidGameScreen.baseWidth;
		renderer.targetHeight = CupidGameScreen.baseHeight;
		renderer.start();
	}
	
	public void onStop(){
		
	}
	
	public void showFrame(){		
		renderer.showFrame();
	}
	
	public CanvasGraphics getRenderer(){
		return renderer;
	}
	
	public void attachSurface(){
		renderer.attachSurface(getHolder());
	}
	
	public boolean isRendererReady(){	
		return renderer.isReady();
	}
	
	public void resumeGame(){		
		renderer.resume();
	}
	
	public void destroyGame(){		
		renderer.destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){
			CupidGameScreen.instance.showMenuOrRedraw();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(engine != null)
			inputHandler.onTouch(event);
		
		// Every touch is consumed, even before the engine exists, so the view keeps receiving the
		// rest of the gesture.
		return true;
	}
	
	public void setViewPort(int x, int y, int width, int height)
	{
		renderer.setViewPort(x, y, width, height);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Example: with a landscape activity, an 800x480 change is applied and 480x800 is ignored.
		// Any other declared orientation needs width at most height, so a square size passes.
		boolean sizeCorrect;

		// ignore size changes that do not match the activity's orientation
		if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			sizeCorrect = width > height;
		}
		else
		{
			sizeCorrect = width <= height;
		}

		if (sizeCorrect)
		{
			renderer.setSurfaceSize(width, height);
			if(engine != null)
			{
				engine.onSizeChanged(width, height);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		renderer.onSurfaceAvailable();
		// Later surfaces only notify the renderer and reuse the existing engine.
		if(!surfaceReady)
		{
			CupidGameScreen.init(this);
			engine = CupidGameScreen.getInstance();
			engine.start();
			
			surfaceReady = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		renderer.onSurfaceLost();
	}
}
