/*
 * Runs a matching game for small children: when it is attached it shows a category chooser, and
 * the chosen category yields four distinct random PlacedItem pieces drawn over a coloured
 * background. spawnAnimal puts the animal image for one unmatched piece at the screen centre.
 * onTouch passes pointer coordinates to handleDrag, which moves the animal; once the animal has
 * rested over its own piece for enough move events, handleDrag marks the piece, bursts stars and
 * spawns the next animal. When every piece is marked, the inherited celebration runs, and its
 * completion reloads the same category. The pieces list, the active pointer id and the hover
 * counters are shared between these steps.
 */
package com.elmero.kids;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.game.ButtonBar;

import java.util.ArrayList;
import java.util.Random;

public class ElmeRoView extends CelebrationView implements View.OnTouchListener {

	private final Paint paint = new Paint();
	private VectorDrawableCompat background = null;
	/**
	 * Picked once per view, from 0 to 2; it selects the background, the frame colour of the pieces
	 * and the chooser panel, so all three share one colour scheme.
	 */
	private int variant = 0;
	/**
	 * Holds PlacedItem objects; spawnAnimal uses each piece's position as an index back into this
	 * list.
	 */
	private final ArrayList pieces = new ArrayList<>();
	/**
	 * Stays -1 until the chooser dialog loads a category; onPuzzleCompleted reloads whatever
	 * category is stored here.
	 */
	private int currentCategory = -1;
	private final Random random = new Random();
	/**
	 * Scratch rectangle, reused first for the animal's hit area and then for each piece's bounds.
	 */
	private final Rect bounds = new Rect();
	
	private DraggableAnimalView activeAnimal = null;
	
	private ButtonBar buttonBar = null;

	public ElmeRoView(Context context)
	{
		super(context);
		setupView(context);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		showCategoryDialog();
	}
	
	/**
	 * hoverCount counts move events that found the animal's centre over its matching piece since
	 * the last down or up; hoveredIndex is the last piece that matched.
	 */
	private int hoverCount = 0, hoveredIndex = -1;
	
	/**
	 * Touches count only when they land inside the animal, or when they are moves of the gesture
	 * that grabbed it. activePointerId holds the pointer id recorded at the down event, which stays
	 * with its finger when another finger lets go.
	 */
	private void handleDrag(int x, int y, MotionEvent event)
	{
		DraggableAnimalView animal = findViewById(R.id.active_animal_id);
		if(animal != null)
		{
			// The hit test uses the animal's current on-screen rectangle, which follows it as it
			// is dragged.
			bounds.set((int) animal.getX(), (int) animal.getY(), (int) animal.getX() + animal.getWidth(), (int) animal.getY() + animal.getHeight());
			// && binds tighter than ||, so an event passes if it lands inside the animal or is a
			// move by the tracked pointer; this lets a fast drag continue after the finger slips
			// off the animal.
			if(bounds.contains(x, y) || activePointerId == event.getPointerId(event.getActionIndex()) && event.getActionMasked() == MotionEvent.ACTION_MOVE)
			{
				switch(event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						hoverCount = 0;
						hoveredIndex = -1;
						activePointerId = event.getPointerId(event.getActionIndex());
						// The offset from the touch to the animal's corner keeps the grab point
						// under the finger: an animal at x 100 touched at 130 gives -30, so a move
						// to 200 places it at 170.
						dragOffsetX = animal.getX() - x;
						dragOffsetY = animal.getY() - y;
						break;
					
					case MotionEvent.ACTION_MOVE:
						// A duration of 0 makes the move immediate while still going through the
						// view's animator.
						animal.animate().x(x + dragOffsetX).y(y + dragOffsetY).setDuration(0).start();
						// The pivot defaults to the view's centre, so xPos and yPos are the
						// animal's middle unless a pivot has been set.
						float xPos = animal.getX() + animal.getPivotX(), yPos = animal.getY() + animal.getPivotY();
						for(int piece = 0; piece < pieces.size(); piece++)
						{
							// Pieces that are already highlighted are skipped, so a finished piece
							// cannot be matched again.
							if(!((PlacedItem) pieces.get(piece)).highlighted)
							{
								// Vector pieces are hit-tested with the drawable's bounds, text
								// pieces with their sprite rectangle.
								if(((PlacedItem) pieces.get(piece)).sprite.content instanceof VectorDrawableCompat)
									bounds.set(((VectorDrawableCompat) ((PlacedItem) pieces.get(piece)).sprite.content).getBounds());
								if(((PlacedItem) pieces.get(piece)).sprite.content instanceof String)
									bounds.set(((PlacedItem) pieces.get(piece)).sprite.getBoundsRect());
								if(animal.pieceIndex == ((PlacedItem) pieces.get(piece)).position && bounds.contains((int) xPos, (int) yPos))
								{
									hoverCount++;
									hoveredIndex = piece;
								}
							}
						}
						// A match needs more than five counted moves, so at least six, and the
						// animal merely brushing past the piece does not count.
						if(hoverCount > 5 && hoveredIndex > -1)
						{
							((PlacedItem) pieces.get(hoveredIndex)).highlighted = true;
							// Clearing the pointer means this finger drives nothing until a new
							// down lands on the next animal.
							activePointerId = -1;
							hoveredIndex = -1;
							hoverCount = 0;
							// Particle speeds and sizes are scaled against a screen 768 pixels
							// high; at 1536 the velocity range becomes ±0.2.
							float scale = GameActivity.gameResources.screenHeight / 768f;
							if(activity != null)
							{
								particles.ParticleBurst emitter = new particles.ParticleBurst(activity, 20, R.drawable.star, 600);
								emitter.setVelocityRange(-0.1f * scale, 0.1f * scale, -0.1f * scale, 0.1f * scale).setRotationRange(0, 360).setRotationSpeed(120f).addEffect(new effects.ScaleFade(0.1f * scale, 0.7f * scale, 0, 1000)).burstFrom(animal, 20);
							}
							
							if(GameActivity.soundPlayer != null && GameActivity.resumed)
								activity.postMessage(12, 0);
							
							// The animal is removed from this view before spawnAnimal runs;
							// spawnAnimal also starts the celebration when no piece is left.
							ElmeRoView parent = ((ElmeRoView)animal.getParent());
							parent.removeView(animal);
							parent.invalidate();
							parent.spawnAnimal();
						}
						break;
					
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						hoveredIndex = -1;
						hoverCount = 0;
						// Only the tracked finger lifting clears the pointer id, so another finger
						// lifting leaves the drag alive.
						if(activePointerId == event.getPointerId(event.getActionIndex()))
							activePointerId = -1;
						// On release the animal always glides back to the screen centre over 250
						// ms.
						animal.animate().x((int) (GameActivity.gameResources.screenWidth * 0.5) - animal.width / 2).y((int) (GameActivity.gameResources.screenHeight * 0.5) - animal.height / 2).setDuration(250).start();
						// No sound when the animal is let go close to the centre
						if(Math.abs(y - (int) (GameActivity.gameResources.screenHeight * 0.5) - animal.height / 2) <= (int) (GameActivity.gameResources.screenHeight * 0.2))
							if(Math.abs(x - (int) (GameActivity.gameResources.screenWidth * 0.5) - animal.width / 2) <= (int) (GameActivity.gameResources.screenWidth * 0.15))
								return;
						// Reaching here means the release was not near the centre; with a height
						// of 768 and an animal 200 high, the vertical test above treats y from 331
						// to 637 as near.
						if(GameActivity.soundPlayer != null && GameActivity.resumed)
							activity.postMessage(11, 0);
						break;
					
				}
			}
		}
	}
	
	private int activePointerId = -1;
	private float dragOffsetX, dragOffsetY;
	
	/**
	 * Returns true while an animal exists, so this view keeps receiving the rest of the gesture;
	 * without an animal it returns false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			if((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				activity.hideSystemUi();

		View animal = findViewById(R.id.active_animal_id);
		if(animal != null)
		{
			int x = 0, y = 0;
			if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
			{
				// If the tracked pointer is not among the current pointers, x and y stay 0.
				if((activePointerId > -1) && ((event.findPointerIndex(activePointerId) > -1)))
				{
					x = (int) event.getX(event.findPointerIndex(activePointerId));
					y = (int) event.getY(event.findPointerIndex(activePointerId));
				}
			}
			else
			{
				// For down and up actions the coordinates come from the pointer that changed, not
				// from the first pointer.
				x = (int) event.getX(event.getActionIndex());
				y = (int) event.getY(event.getActionIndex());
			}
			handleDrag(x, y, event);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes any visible previous animal, collects the positions of unmatched pieces and shows
	 * one of them as a new animal, or schedules the celebration when none remain.
	 */
	private void spawnAnimal()
	{
		if(activeAnimal != null && activeAnimal.getVisibility() == View.VISIBLE)
			removeView(activeAnimal);
		ArrayList<Integer> candidates = new ArrayList<>();
		int style = 0;
		for(int piece = 0; piece < pieces.size(); piece++)
		{
			// style ends up as the last piece's style; loadPieces gives every piece the category
			// number, so any piece would give the same value.
			style = ((PlacedItem) pieces.get(piece)).style;
			if(!((PlacedItem) pieces.get(piece)).highlighted)
				candidates.add(((PlacedItem) pieces.get(piece)).position);
		}

		if(candidates.size() > 0)
		{
			activeAnimal = new DraggableAnimalView(activity);
			// Default size is 26% of screen height by 20% of screen width, for example 199 by 204
			// on a 1024×768 screen; styles 2, 4 and 5 override it below.
			activeAnimal.height = (int) (GameActivity.gameResources.screenHeight * 0.26);
			activeAnimal.width = (int) (GameActivity.gameResources.screenWidth * 0.2);
			// Categories 2, 4 and 5 use their own animal sizes
			if(style == 2)
			{
				activeAnimal.height = (int) (GameActivity.gameResources.screenHeight * 0.3);
				activeAnimal.width = (int) (GameActivity.gameResources.screenWidth * 0.24);
			}
			if(style == 4)
			{
				activeAnimal.height = (int) (GameActivity.gameResources.screenHeight * 0.24);
				activeAnimal.width = (int) (GameActivity.gameResources.screenWidth * 0.19);
			}
			if(style == 5)
			{
				activeAnimal.height = (int) (GameActivity.gameResources.screenHeight * 0.24);
				activeAnimal.width = (int) (GameActivity.gameResources.screenWidth * 0.19);
			}
			activeAnimal.setId(R.id.active_animal_id);
			// nextInt is called only when there is more than one candidate; a single candidate is
			// taken at index 0.
			int pick = candidates.size() > 1 ? random.nextInt(candidates.size()) : 0;
			activeAnimal.pieceIndex = candidates.get(pick);
			// Integer data is a vector drawable resource id; String data sets no image and instead
			// stores the whole piece as the view's tag.
			if(((PlacedItem) pieces.get(candidates.get(pick))).data instanceof Integer)
				activeAnimal.setImageDrawable(VectorDrawableCompat.create(getResources(), (Integer) ((PlacedItem) pieces.get(candidates.get(pick))).data, activity.getTheme()));
			if(((PlacedItem) pieces.get(candidates.get(pick))).data instanceof String)
				activeAnimal.setTag(pieces.get(candidates.get(pick)));
			activeAnimal.fitToDrawable();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activeAnimal.width, activeAnimal.height);
			// The margins centre the animal; it starts at one tenth of its size and grows to full
			// size over 300 ms.
			params.setMargins((int) (GameActivity.gameResources.screenWidth * 0.5) - activeAnimal.width / 2, (int) (GameActivity.gameResources.screenHeight * 0.5) - activeAnimal.height / 2, 0, 0);
			activeAnimal.setLayoutParams(params);
			activeAnimal.setScaleX(0.1f);
			activeAnimal.setScaleY(0.1f);
			addView(activeAnimal);
			activeAnimal.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
		}
		else
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showCelebration();
				}
			}, 1000);
		candidates.clear();
	}
	
	/**
	 * Releases the previous pieces, then builds four pieces from distinct random entries of the
	 * category and ends by spawning the first animal.
	 */
	private void loadPieces(int category)
	{
		currentCategory = category;
		for(int piece = 0; piece < pieces.size(); piece++)
			((PlacedItem) pieces.get(piece)).release();
		pieces.clear();
		
		int entryCount = GameActivity.gameResources.categories.get(category).size();
		ArrayList indices = new ArrayList<>();
		ArrayList<Integer> usedColors = new ArrayList<>();
		usedColors.clear();
		usedColors.add(Color.BLACK);
		int pieceColor = Color.BLACK;
		// The category must hold at least four entries, or the rejection loop below cannot find a
		// new index and never ends.
		for(int i = 0; i < 4; i++)
		{
			int index;
			do
			{
				index = random.nextInt(entryCount);
			}
			while(indices.contains(index));
			indices.add(index);
			pieces.add(new PlacedItem(activity, GameActivity.gameResources.categories.get(category).get(index), i, category));
			// Category 4 gets a different colour for every piece
			if(category == 4)
			{
				// Retries until a colour not yet used in this round comes up; with ten choices and
				// at most three taken, a free colour always exists.
				do
				{
					switch(GameActivity.random.nextInt(10))
					{
						case 0:
							pieceColor = Color.BLUE;
							break;
						case 1:
							pieceColor = Color.RED;
							break;
						case 2:
							pieceColor = Color.GREEN;
							break;
						case 3:
							pieceColor = Color.YELLOW;
							break;
						case 4:
							pieceColor = Color.MAGENTA;
							break;
						case 5:
							pieceColor = Color.LTGRAY;
							break;
						case 6:
							pieceColor = Color.argb(255, 255, 128, 0);
							break;
						case 7:
							pieceColor = Color.argb(255, 153, 0, 153);
							break;
						case 8:
							pieceColor = Color.argb(255, 102, 51, 0);
							break;
						case 9:
							pieceColor = Color.argb(255, 0, 204, 204);
							break;
					}
				}
				while(usedColors.contains(pieceColor));
				usedColors.add(pieceColor);
				((PlacedItem) pieces.get(pieces.size()-1)).sprite.textColor = pieceColor;
			}
			// The frame colour follows variant, so the pieces match the background picked in
			// setupView.
			switch(variant)
			{
				case 0:
					((PlacedItem) pieces.get(pieces.size()-1)).frame = Color.parseColor("#d0dc1e");
					break;
				case 1:
					((PlacedItem) pieces.get(pieces.size()-1)).frame = Color.parseColor("#90ddf9");
					break;
				case 2:
					((PlacedItem) pieces.get(pieces.size()-1)).frame = Color.parseColor("#ffc47c");
					break;
			}
			((PlacedItem) pieces.get(pieces.size()-1)).style = category;
		}
		spawnAnimal();
	}

	/**
	 * Supplies one chooser cell per category; the position of a cell in the grid is the category
	 * number passed to loadPieces.
	 */
	class ObjectChooserAdapter extends BaseAdapter
	{
		private final Context context;

		ObjectChooserAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return GameActivity.gameResources.categories.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			_chooseObjectView view;
			if(convertView == null)
			{
				view = new _chooseObjectView(context);
				view.mode = position;
				// Cells are square, a quarter of the screen height per side, which is the cell
				// size the dialog width calculation assumes.
				view.viewHeight = view.viewWidth = (int) (GameActivity.gameResources.screenHeight * 0.25);
				view.pickIndices();
				view.loadChoices();
				view.setLayoutParams(new AbsListView.LayoutParams(view.viewWidth, view.viewHeight));

			}
			else
				view = (_chooseObjectView) convertView;
			return view;
		}
	}
	
	/**
	 * Does nothing in the layout editor; otherwise it adds the home button bar, picks the colour
	 * variant and its background, and sets up touch handling and drawing.
	 */
	private void setupView(Context context)
	{
		if(isInEditMode())
			return;
		
		// Lets child views draw beyond their own bounds.
		setClipChildren(false);
		
		buttonBar = new ButtonBar(activity);
		buttonBar.addButton(GameActivity.gameResources.homeIcon, new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.showStartScreen();
			}
		});
		buttonBar.layoutButtons();
		addView(buttonBar);
		variant = GameActivity.random.nextInt(3);
		switch(variant)
		{
			case 0:
				// Below Android N a different set of background drawables is loaded for each
				// colour.
				background = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_green) : GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_24_green);
				break;
			case 1:
				background = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_blue) : GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_24_blue);
				break;
			case 2:
				background = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_red) : GameActivity.gameResources.loadDrawable(R.drawable.bg_baby_puzzle_24_red);
				break;
		}
		// CelebrationView looks up this id with findViewById before it posts its sound message.
		setId(R.id.baby_puzzle_screen_id);
		setLongClickable(true);
		// We handle our drawing, tell the system to not do any for us.
		setWillNotDraw(false);

		// Set up touch listener
		setOnTouchListener(this);

		setLayerType(LAYER_TYPE_HARDWARE, null);

		// Initialize paint object
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
	}

	@Override
	public void onPuzzleCompleted()
	{
		// Starts a new round with four fresh random pieces from the same category.
		loadPieces(currentCategory);
	}

	private void showCategoryDialog()
	{
		final GameActivity host = activity;
		final Dialog dialog = new Dialog(host);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be cancelled, so the game waits until a category is picked; picking
		// one loads the pieces and dismisses the dialog.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});

		// The width fits three cells, two spacings and the panel's padding on both sides: on a
		// 1024×768 screen that is 192×3 + 51×2 + 40×2 = 758.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (GameActivity.gameResources.screenHeight * 0.25) * 3 + (int) (GameActivity.gameResources.screenWidth * 0.05) * 2 + (int) (GameActivity.gameResources.screenWidth * 0.04) * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout panel = new RelativeLayout(host);
		panel.setBackgroundColor(Color.TRANSPARENT);
		switch(variant)
		{
			case 0:
				panel.setBackgroundResource(R.drawable.menu_panel_green);
				break;
			case 1:
				panel.setBackgroundResource(R.drawable.menu_panel_blue);
				break;
			case 2:
				panel.setBackgroundResource(R.drawable.menu_panel);
				break;
		}
		panel.setPadding((int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04), (int) (GameActivity.gameResources.screenWidth * 0.04));

		dialog.addContentView(panel, params);
		final GridView grid = new GridView(host);
		grid.setSelector(android.R.color.transparent);
		grid.setHorizontalSpacing((int) (GameActivity.gameResources.screenWidth * 0.05));
		grid.setVerticalSpacing((int) (GameActivity.gameResources.screenHeight * 0.05));
		grid.setNumColumns(3);
		grid.setAdapter(new ObjectChooserAdapter(host));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				loadPieces(position);
				dialog.dismiss();
			}
		});
		// The grid gets the same width minus the padding, which is 678 in that example.
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams((int) (GameActivity.gameResources.screenHeight * 0.25) * 3 + (int) (GameActivity.gameResources.screenWidth * 0.05) * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
		panel.addView(grid, lparams);
		try
		{
			// A transparent window background leaves only the panel drawable visible; an exception
			// here just keeps the default background.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		catch(Exception ignored)
		{
		}
		dialog.show();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn while the activity is paused.
		if(!GameActivity.resumed)
			return;
		if(canvas == null)
			return;
		if(isInEditMode())
			super.onDraw(canvas);
		else
		{
			// The background is stretched over the full screen and the pieces are drawn on top in
			// list order; the layout draws child views such as the animal after this.
			background.setBounds(0, 0, GameActivity.gameResources.screenWidth, GameActivity.gameResources.screenHeight);
			background.draw(canvas);
			for(int piece = 0; piece < pieces.size(); piece++)
				((PlacedItem)pieces.get(piece)).draw(canvas);
		}
	}
	
	// Draggable image of the animal that has to be placed on its piece
	private class DraggableAnimalView extends _AppCompatImageView
	{
		/**
		 * Position of the piece this animal belongs to; it stays -1 until spawnAnimal sets it.
		 */
		int pieceIndex = -1;
		
		public DraggableAnimalView(Context context)
		{
			super(context);
		}
	}
}
