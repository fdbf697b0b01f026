/*
 * Provides a base screen for puzzle games that plays a short celebration when a puzzle is solved
 * and then hands control back to the subclass. showCelebration adds two party images to the bottom
 * corners and a full-screen confetti view with two mirrored streams, and may ask the activity to
 * play a sound. Three seconds later it removes those views and runs the activity's ad step, whose
 * continuation calls onPuzzleCompleted. Subclasses decide what completing a puzzle means by
 * implementing that method.
 */
package com.elmero.kids;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public abstract class CelebrationView extends RelativeLayout
{
	/**
	 * Static, so it holds the runtime class name of whichever celebration view was attached most
	 * recently, shared by all instances.
	 */
	static String className = "";
	/**
	 * Created on the first celebration and reused by later ones, so their size and position are
	 * computed only once.
	 */
	private _AppCompatImageView partyLeft = null;
	private _AppCompatImageView partyRight = null;
	/**
	 * Cast from the constructor context, so these views must be created with a GameActivity as
	 * their context or the constructor throws ClassCastException.
	 */
	GameActivity activity = null;
	
	public CelebrationView(Context context)
	{
		super(context);
		activity = (GameActivity) context;
	}
	
	/**
	 * Called once the celebration has ended and the activity's ad step continues; subclasses start
	 * the next round here.
	 */
	abstract void onPuzzleCompleted();
	
	void showCelebration()
	{
		if(partyLeft == null)
		{
			partyLeft = new _AppCompatImageView(getContext());
			partyLeft.setId(R.id.party_left);
			partyLeft.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.party1));
			// Requested size is 30% of each screen dimension: on a screen 768 high that is 230,
			// and if fitToDrawable keeps it, the top margin of 538 puts the image's bottom on the
			// screen's bottom edge.
			partyLeft.height = (int) (GameActivity.gameResources.screenHeight * 0.3);
			partyLeft.width = (int) (GameActivity.gameResources.screenWidth * 0.3);
			partyLeft.fitToDrawable();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(partyLeft.width, partyLeft.height);
			params.setMargins(0, GameActivity.gameResources.screenHeight - partyLeft.height, 0, 0);
			partyLeft.setLayoutParams(params);
			
		}
		addView(partyLeft);
		
		if(partyRight == null)
		{
			partyRight = new _AppCompatImageView(getContext());
			partyRight.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.party2));
			partyRight.height = (int) (GameActivity.gameResources.screenHeight * 0.3);
			partyRight.width = (int) (GameActivity.gameResources.screenWidth * 0.3);
			partyRight.fitToDrawable();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(partyRight.width, partyRight.height);
			// A left margin of screen width minus image width puts this image in the bottom right
			// corner, mirroring partyLeft.
			params.setMargins(GameActivity.gameResources.screenWidth - partyRight.width, GameActivity.gameResources.screenHeight - partyRight.height, 0, 0);
			partyRight.setLayoutParams(params);
		}
		addView(partyRight);

		KonfettiView konfettiView = new KonfettiView(getContext());
		konfettiView.setId(R.id.konfeti_id);
		konfettiView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Kept because inside the Runnable below, this refers to the Runnable rather than to the
		// view.
		RelativeLayout self = this;
		addView(konfettiView);

		// Left stream: it starts between 60% and 65% of the left image's width, between the
		// image's top and 1.15 times that y, and is aimed between 0 and -90 degrees; the second
		// stream mirrors it from the right image with -180 to -90 degrees.
		konfettiView.build()
				.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED)
				.setDirection(0.0, -90.0)
				.setSpeed(1f, GameActivity.gameResources.screenHeight * 0.015f)
				.setFadeOutEnabled(true)
				.addSizes(new Size(9, 10f), new Size(6, 7f), new Size(3, 4f))
				.setTimeToLive(1000L)
				.addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
				.setPosition(partyLeft.width * 0.6f, partyLeft.width * 0.65f, (GameActivity.gameResources.screenHeight - partyLeft.height) * 1.0f, (GameActivity.gameResources.screenHeight - partyLeft.height) * 1.15f)
				.streamFor(300, 1200L);

		konfettiView.build()
				.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED)
				.setDirection(-180.0, -90.0)
				.setSpeed(1f, GameActivity.gameResources.screenHeight * 0.015f)
				.setFadeOutEnabled(true)
				.addSizes(new Size(9, 10f), new Size(6, 7f), new Size(3, 4f))
				.setTimeToLive(1000L)
				.addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
				.setPosition(GameActivity.gameResources.screenWidth - partyRight.width * 0.6f, GameActivity.gameResources.screenWidth - partyRight.width * 0.65f, (GameActivity.gameResources.screenHeight - partyRight.height) * 1.0f, (GameActivity.gameResources.screenHeight - partyRight.height) * 1.15f)
				.streamFor(300, 1200L);
		
		// The sound message is posted only when a sound player exists, the activity is resumed and
		// a view with this view's id is found in the activity, so a screen that has left the
		// layout stays silent.
		if(GameActivity.soundPlayer != null && GameActivity.resumed && activity.findViewById(getId()) != null)
			activity.postMessage(13, 0);
		
		// After 3000 ms the celebration views are removed first and only then is the ad step run,
		// so on this path onPuzzleCompleted is reached only after the confetti is gone.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Each view is removed only if it is visible; the party images stay referenced so
				// the next celebration can add them again.
				if(partyRight != null)
				{
					if(partyRight.getVisibility() == View.VISIBLE)
						self.removeView(partyRight);
				}
				if(partyLeft != null)
				{
					if(partyLeft.getVisibility() == View.VISIBLE)
						self.removeView(partyLeft);
				}
				View view = findViewById(R.id.konfeti_id);
				if(view != null)
					if(view.getVisibility() == View.VISIBLE)
						self.removeView(view);
				
				activity.runWithAd(new GameActivity.AdContinueListener()
				{
					@Override
					public void onContinue()
					{
						onPuzzleCompleted();
					}
				});
			}
		}, 3000);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Records the concrete subclass name, for example com.elmero.kids.ElmeRoView, each time a
		// view enters the window.
		className = this.getClass().getName();
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// On a new touch, if the fullscreen flag has been cleared, the activity hides the system
		// UI again; returning false leaves the event unconsumed.
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			if((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				activity.hideSystemUi();

		return false;
	}
}
