/*
 * Draws a play screen with a column of coloured pencils down the left edge and a sheet of paper,
 * and runs one of three boards chosen in a picker dialog each time the view is attached. In two
 * modes the paper holds three pairs of pencil views: the player picks a pencil on the left, then
 * taps the left-column view of the same colour, and three matches start the celebration. The third
 * mode draws a large black letter into an off-screen bitmap and fills the enclosed area the player
 * taps with the selected pencil's colour. Touches go from onTouch to onTouchAt, which either
 * changes selectedIndex or maps the point into bitmap coordinates for the fill. onDraw moves the
 * pencils on every frame according to selectedIndex, so drawing, hit testing and board layout all
 * read the same pencil positions.
 */
package com.elmero.kids;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Arrays;

import app.game.ButtonBar;
import app.game.DrawableItem;
import app.game.PaperView;
import effects.ScaleFade;
import particles.ParticleBurst;

/**
 * Acts as its own touch listener, set in initView, so every touch ends in onTouchAt; board views
 * are added as children, while the pencils, paper and letter bitmap are painted directly in
 * onDraw.
 */
public class DrawingScreen extends CelebrationView implements View.OnTouchListener {
	private int skyColor = 0;
	/**
	 * Board kind taken from the clicked grid position in the mode picker: 0 and 1 are matching
	 * boards fed by a resource category or the digits 0 to 9, and 2 is the letter colouring board;
	 * it stays 0 if the first picker is cancelled.
	 */
	private int mode = 0;

	/**
	 * Scratch bounds for the glyph drawn by renderLetter, refilled on each call.
	 */
	private final Rect textBounds = new Rect();

	private boolean attached = false;
	/**
	 * Pencil sprites stacked down the left edge; selectedIndex indexes both this list and
	 * pencilColors, so the two are read as parallel lists.
	 */
	private final ArrayList<DrawableItem> pencils = new ArrayList<DrawableItem>();
	/**
	 * PencilView children of the current matching board, appended in pairs: the unanswered left
	 * view, then its answered right twin with the same colour and label; setupChoices removes them
	 * all before building a new set.
	 */
	private final ArrayList choices = new ArrayList();
	private final ArrayList pencilColors = new ArrayList();
	/**
	 * Pencil the player has chosen; it starts at the first pencil, and onDraw pushes it further
	 * out from the edge than the others.
	 */
	private int selectedIndex = 0;
	private final Paint paint = new Paint();
	private Drawable skyDrawable = null;
	/**
	 * Letter being coloured, sized to 95% of the paper and drawn centred on it; it is recycled
	 * when replaced or detached, so each reader checks for null and isRecycled.
	 */
	private Bitmap strokeBitmap = null;
	/**
	 * Sixteen entries, which fill the letter dialog's four columns in four rows.
	 */
	private final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P"};
	/**
	 * Index into letters, set at random on attach and by the letter dialog.
	 */
	private int letterIndex = 0;
	/**
	 * Matches found on the current matching board; setupChoices resets it, and PencilView compares
	 * it with 3, the number of pairs a board holds.
	 */
	private int correctCount = 0;
	/**
	 * Sheet the board is laid on; null until the first board is built, which is why touch and draw
	 * check for it.
	 */
	private DrawableItem paper;
	private LetterView letterButton = null;

	public DrawingScreen(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Feeds the letter dialog one LetterView per entry of letters; getView sets the letter on
	 * recycled views too, because a reused view still shows the letter it last had.
	 */
	class LetterAdapter extends BaseAdapter {
		private final Context context;

		LetterAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return letters.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LetterView letterView;
			if (convertView == null) {
				letterView = new LetterView(context);
			} else {
				letterView = (LetterView) convertView;
			}
			letterView.setLetter(letters[position]);
			return letterView;
		}
	}

	/**
	 * Supplies the three mode choices; positions 0 and 1 show the paper drawable that setupChoices
	 * uses and position 2 the one setupSingleBoard uses, and the clicked position becomes mode.
	 */
	class PaperAdapter extends BaseAdapter {
		private final Context context;

		PaperAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PaperView imageView;
			if (convertView == null) {
				imageView = new PaperView(context);
				imageView.setImageDrawable(
						GameActivity.gameResources.getDrawable(
								position < 2 ? R.drawable.draw_paper : R.drawable.draw_paper2));
				imageView.itemIndex = (position);
				// Width is 30% of the screen height, the same per-image width that showModePicker
				// reserves for each of its three columns.
				imageView.width = ((int) (GameActivity.gameResources.screenHeight * .3));
				imageView.adjustHeight();
				imageView.finishSetup();
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						imageView.width, imageView.height));
			} else {
				// A reused view is returned as is, with the drawable and itemIndex it was built
				// with.
				imageView = (PaperView) convertView;
			}
			return imageView;
		}
	}

	/**
	 * Handles only first-finger and extra-finger downs: a hit on a pencil wins and selects it;
	 * otherwise, on the colouring board, a tap on the paper is moved into bitmap coordinates and
	 * filled.
	 */
	private void onTouchAt(int x, int y, MotionEvent event) {
		event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pencil bounds use the x values onDraw last set, so hit tests match what is on
				// screen.
				for (int i = 0; i < pencils.size(); i++) {
					if (pencils.get(i).getBoundsRect().contains(x, y)) {
						selectedIndex = i;
						invalidate();
						return;
					}
				}
				// mode > 1 limits filling to the letter board.
				if ((paper != null) && (mode > 1) && (strokeBitmap != null)) {
					if (paper.getBoundsRect().contains(x, y)) {
						// The bitmap's left edge is the paper centre minus half the bitmap width,
						// as in onDraw; e.g. a paper at x 100 that is 800 wide, holding a 760-wide
						// bitmap, puts that edge at 120, so a tap at 300 becomes bitmap x 180.
						floodFillAt(x - (paper.x + paper.width / 2 - strokeBitmap.getWidth() / 2),
								y - (paper.y + paper.height / 2 - strokeBitmap.getHeight() / 2));
					}
				}
				return;
			default:
		}
	}

	/**
	 * Starts a fresh board of the same mode, which for the matching modes draws new random colours
	 * and labels.
	 */
	@Override
	public void onPuzzleCompleted() {
		refreshBoard();
	}

	/**
	 * Expects bitmap coordinates; points on the outermost one-pixel border are ignored, and any
	 * error from reading or filling is swallowed so a tap never throws.
	 */
	private void floodFillAt(int x, int y) {
		if (strokeBitmap != null) {
			if (!strokeBitmap.isRecycled() &&
					(x >= 1) && (y >= 1) && (x < strokeBitmap.getWidth() - 1) &&
					(y < strokeBitmap.getHeight() - 1)) {
				try {
					// Black is the letter stroke itself, so tapping the stroke does nothing.
					if (strokeBitmap.getPixel(x, y) != Color.BLACK) {
						// Only fill enclosed areas: a stroke must lie in all four directions
						int wallsFound = 0;
						// Each scan starts at the tapped pixel and stops at the first
						// non-transparent pixel, so an area already filled with a colour meets a
						// wall at once in all four directions and can be recoloured.
						for (int scanX = x; scanX >= 0; scanX--) {
							if (strokeBitmap.getPixel(scanX, y) != 0) {
								wallsFound++;
								break;
							}
						}
						for (int scanY = y; scanY >= 0; scanY--) {
							if (strokeBitmap.getPixel(x, scanY) != 0) {
								wallsFound++;
								break;
							}
						}
						for (int scanX = x; scanX < strokeBitmap.getWidth(); scanX++) {
							if (strokeBitmap.getPixel(scanX, y) != 0) {
								wallsFound++;
								break;
							}
						}
						for (int scanY = y; scanY < strokeBitmap.getHeight(); scanY++) {
							if (strokeBitmap.getPixel(x, scanY) != 0) {
								wallsFound++;
								break;
							}
						}
						// The test looks only along the four axis lines through the tap; e.g.
						// between the legs of an A, below its crossbar, the downward scan reaches
						// the bottom edge without meeting a stroke and nothing is filled.
						if (wallsFound == 4) {
							// Fills from the tap with the selected pencil's colour; pencilColors
							// holds boxed ints from ContextCompat.getColor, hence the cast.
							JniBitmap.floodFill(strokeBitmap, x, y,
									(Integer) pencilColors.get(selectedIndex), 0);
							invalidate();
						}
					}
				} catch (Throwable th) {
				}
			}
		}
	}

	/**
	 * Builds the colouring board: the paper, a fresh letter bitmap sized from it, and a letter
	 * button in the bottom-right corner that opens the letter dialog.
	 */
	private void setupSingleBoard() {
		paper = new DrawableItem(activity, R.drawable.draw_paper2);
		paper.width = (int) (GameActivity.gameResources.screenWidth * .8f);
		paper.height = (int) (GameActivity.gameResources.screenHeight * .75f);

		paper.fitTextToBounds();
		paper.y = ((int) (GameActivity.gameResources.screenHeight * 0.05f));
		// Places the paper 5% of the screen width to the right of the selected pencil, or centred
		// if that is further right; e.g. at width 1280 the paper is 1024 wide and centred at x
		// 128, unless the pencil's right edge plus 64 lies past that.
		paper.x = Math.max((pencils.get(selectedIndex).x) + pencils.get(selectedIndex).width +
								(int) (GameActivity.gameResources.screenWidth * 0.05f),
						(GameActivity.gameResources.screenWidth - paper.width) / 2);
		// Must follow the paper sizing above, because the bitmap is 95% of paper.width and
		// paper.height.
		renderLetter();
		// The button is anchored bottom-right with a margin of 1% of the screen width; tapping it
		// opens the letter picker.
		letterButton = new LetterView(activity);
		letterButton.setLetter("A");
		letterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLetterDialog();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.setMargins(0, 0,
				(int) (GameActivity.gameResources.screenWidth * 0.01f),
				(int) (GameActivity.gameResources.screenWidth * 0.01f));
		letterButton.setLayoutParams(lp);
		addView(letterButton);
		invalidate();
	}

	/**
	 * Builds a matching board from labelPool: three random colour and label pairs, each shown as a
	 * white-text pulsing pencil on the paper's left quarter and as its coloured, already answered
	 * twin on the right at the same height.
	 */
	private void setupChoices(ArrayList labelPool) {
		paper = new DrawableItem(activity, R.drawable.draw_paper);
		paper.width = (int) (GameActivity.gameResources.screenWidth * .8f);
		paper.height = (int) (GameActivity.gameResources.screenHeight * .75f);

		paper.fitTextToBounds();
		paper.y = ((int) (GameActivity.gameResources.screenHeight * 0.05f));
		// Same placement rule as on the colouring board.
		paper.x = Math.max((pencils.get(selectedIndex).x) + pencils.get(selectedIndex).width +
								(int) (GameActivity.gameResources.screenWidth * 0.05f),
						(GameActivity.gameResources.screenWidth - paper.width) / 2);
		// Old pencil views are detached and the count reset, so a rebuilt board starts from zero
		// matches.
		for (int i = 0; i < choices.size(); i++) {
			removeView((View) choices.get(i));
		}
		choices.clear();
		correctCount = 0;
		ArrayList colorChoices = new ArrayList();
		ArrayList labelChoices = new ArrayList();
		// Draws pairs at random and keeps one only if both its colour and its label are new, so
		// the loop ends only once pencilColors and labelPool each offer three distinct values.
		while (colorChoices.size() < 3) {
			int color = (Integer) pencilColors.get(GameActivity.random
					.nextInt(pencilColors.size()));
			String option = (String) labelPool.get(GameActivity.random.nextInt(
					labelPool.size()));

			if (!colorChoices.contains(color) &&
					!labelChoices.contains(option)) {
				colorChoices.add(color);
				labelChoices.add(option);
			}
		}
		for (int i = 0; i < colorChoices.size(); i++) {
			//Draw the first answer
			choices.add(new PencilView(activity));
			((PencilView) choices.get(choices.size() - 1)).height =
					(int) (GameActivity.gameResources.screenHeight * 0.16);
			((PencilView) choices.get(choices.size() - 1)).width =
					(int) (GameActivity.gameResources.screenWidth * 0.14);
			((PencilView) choices.get(choices.size() - 1)).color =
					(Integer) colorChoices.get(i);
			((PencilView) choices.get(choices.size() - 1)).textColor =
					Color.WHITE;
			((PencilView) choices.get(choices.size() - 1)).answered =
					false;
			((PencilView) choices.get(choices.size() - 1)).setTag(
					labelChoices.get(i));
			((PencilView) choices.get(choices.size() - 1)).fitToDrawable();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					((PencilView) choices.get(choices.size() - 1)).width,
					((PencilView) choices.get(choices.size() - 1)).height);
			// Top margin depends on the row
			int topMargin = 0;
			// E.g. a paper at y 38 that is 576 tall, with views 122 tall, puts the rows at 66, 265
			// and 458.
			switch (i) {
				case 0: {
					topMargin = paper.y + (int) (paper.height * 0.05f);
					break;
				}
				case 1: {
					topMargin = paper.y + paper.height / 2 -
							((PencilView) choices.get(choices.size() -
									1)).height / 2;
					break;
				}
				case 2: {
					topMargin = paper.y + paper.height - (int) (paper.height * 0.06f)
							- ((PencilView) choices.get(choices.size() - 1)).height;
					break;
				}
			}
			// Left views are centred on the paper's quarter line; the twins below use the
			// three-quarter line.
			lp.setMargins(paper.x + paper.width / 4 -
							((PencilView) choices.get(choices.size() - 1)).width / 2,
					topMargin,
					0, 0);
			((PencilView) choices.get(choices.size() - 1)).setLayoutParams(lp);
			// Only the left view pulses, since it is the one the player taps.
			addView((View) choices.get(choices.size() - 1));
			((PencilView) choices.get(choices.size() - 1)).startPulse();
			//Draw the second answer
			choices.add(new PencilView(activity));
			((PencilView) choices.get(choices.size() - 1)).height =
					(int) (GameActivity.gameResources.screenHeight * 0.16);
			((PencilView) choices.get(choices.size() - 1)).width =
					(int) (GameActivity.gameResources.screenWidth * 0.14);
			((PencilView) choices.get(choices.size() - 1)).color =
					(Integer) colorChoices.get(i);
			((PencilView) choices.get(choices.size() - 1)).textColor =
					(Integer) colorChoices.get(i);
			((PencilView) choices.get(choices.size() - 1)).answered = true;
			((PencilView) choices.get(choices.size() - 1)).setTag(
					labelChoices.get(i));
			((PencilView) choices.get(choices.size() - 1)).fitToDrawable();
			((PencilView) choices.get(choices.size() - 1)).setPivotX(
					((PencilView) choices.get(choices.size() - 1)).width
							/ 2);
			((PencilView) choices.get(choices.size() - 1)).setPivotY(
					((PencilView) choices.get(choices.size() - 1)).height
							/ 2);
			// The twin is marked answered and shows its colour as text, so its clicks are ignored.
			lp = new RelativeLayout.LayoutParams(
					((PencilView) choices.get(choices.size() - 1)).width,
					((PencilView) choices.get(choices.size() - 1)).height);
			lp.setMargins(paper.x + paper.width * 3 / 4 -
							((PencilView) choices.get(choices.size() - 1)).width / 2,
					topMargin,
					0, 0);
			((PencilView) choices.get(choices.size() - 1)).setLayoutParams(lp);
			addView((View) choices.get(choices.size() - 1));
		}
		invalidate();
	}

	/**
	 * Each attach picks a random letter and asks for a mode again; turning off child clipping lets
	 * children, such as scaled-up pulsing pencils, draw past their bounds.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		letterIndex = GameActivity.random.nextInt(letters.length);
		attached = true;
		setClipChildren(false);
		setClipToPadding(false);
		showModePicker();
	}

	/**
	 * Dispatches on mode; a value outside 0 to 2 builds nothing, and mode 0 takes its labels from
	 * category 4 of the game resources.
	 */
	private void refreshBoard() {
		if (mode == 0) {
			setupChoices(GameActivity.gameResources.categories.get(4));
		}
		if (mode == 1) {
			setupChoices(new ArrayList(Arrays.asList("0", "1", "2", "3", "4",
					"5", "6", "7", "8", "9")));
		}
		if (mode == 2) {
			setupSingleBoard();
		}
	}

	/**
	 * Shows the three papers in a cancelable dialog; any dismissal, by a pick or by cancelling,
	 * builds the board for the current mode.
	 */
	private void showModePicker() {
		// Ask which kind of board to play
		final Dialog paperDialog = new Dialog(activity);
		// It must be requested before content is added.
		paperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		paperDialog.setCancelable(true);
		paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshBoard();
			}
		});
		// Panel width is three images at 30% of the height, two 5%-of-width gaps and two
		// 4%-of-width paddings; e.g. 768 by 1280 gives 690 + 128 + 102 = 920.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (0.3 * GameActivity.gameResources.screenHeight) * 3 + //Images
						2 * (int) (0.05 * GameActivity.gameResources.screenWidth) + //horizontal separation
						2 * (int) (0.04 * GameActivity.gameResources.screenWidth), //horizontal padding
				(int) (0.6 * GameActivity.gameResources.screenHeight)); //Total Images height
		RelativeLayout layout = new RelativeLayout(activity);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setBackgroundResource(R.drawable.menu_panel);
		layout.setPadding(
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth));
		paperDialog.addContentView(layout, lp);
		GridView grid = new GridView(activity);
		grid.setSelector(android.R.color.transparent);
		grid.setHorizontalSpacing((int) (0.05 * GameActivity.gameResources.screenWidth));
		grid.setVerticalSpacing((int) (0.05 * GameActivity.gameResources.screenHeight));
		grid.setNumColumns(3);
		grid.setAdapter(new PaperAdapter(activity));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
			                        int position, long id) {
				paperDialog.dismiss();
				mode = position;
			}
		});
		// The grid gets the panel width minus padding, so exactly three images and two gaps fit in
		// a row.
		lp = new RelativeLayout.LayoutParams(
				(int) (0.3 * GameActivity.gameResources.screenHeight) * 3 + //Images
						2 * (int) (0.05 * GameActivity.gameResources.screenWidth), //separation
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(grid, lp);
		try {
			// A transparent window background leaves only the panel drawable visible; a failure
			// here is ignored and the dialog still shows.
			paperDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		} catch (Exception ex) {
		}
		paperDialog.show();
	}

	/**
	 * Lets the player pick one of the sixteen letters; a pick replaces strokeBitmap through
	 * renderLetter, so any colouring already done is lost, and dismissal redraws the view.
	 */
	private void showLetterDialog() {
		//Show the letter dialog;
		final Dialog letterDialog = new Dialog(activity);
		letterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		letterDialog.setCancelable(true);
		letterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				invalidate();
			}
		});
		// Sized for four columns at 25% of the height with three 3%-of-width gaps plus padding,
		// and 85% of the screen height to hold four rows.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) (0.25 * GameActivity.gameResources.screenHeight) * 4 + //Images
						3 * (int) (0.03 * GameActivity.gameResources.screenWidth) + //horizontal separation
						2 * (int) (0.04 * GameActivity.gameResources.screenWidth), //horizontal padding
				(int) (0.85 * GameActivity.gameResources.screenHeight)); //Total Images height
		RelativeLayout layout = new RelativeLayout(activity);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setBackgroundResource(R.drawable.menu_panel);
		layout.setPadding(
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth),
				(int) (0.04 * GameActivity.gameResources.screenWidth));
		letterDialog.addContentView(layout, lp);
		GridView grid = new GridView(activity);
		grid.setSelector(android.R.color.transparent);
		grid.setHorizontalSpacing((int) (0.03 * GameActivity.gameResources.screenWidth));
		grid.setVerticalSpacing((int) (0.02 * GameActivity.gameResources.screenHeight));
		grid.setNumColumns(4);
		grid.setAdapter(new LetterAdapter(activity));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
			                        int position, long id) {
				letterIndex = position;
				renderLetter();
				letterDialog.dismiss();
			}
		});
		lp = new RelativeLayout.LayoutParams(
				(int) (0.25 * GameActivity.gameResources.screenHeight) * 4 + //Images
						3 * (int) (0.03 * GameActivity.gameResources.screenWidth), //separation
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(grid, lp);
		try {
			letterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		} catch (Exception ex) {
		}
		letterDialog.show();
	}

	/**
	 * Frees the letter bitmap's pixels; the next board or letter pick creates a new one.
	 */
	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		if (strokeBitmap != null && !strokeBitmap.isRecycled()) {
			strokeBitmap.recycle();
			strokeBitmap = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Replaces strokeBitmap with a transparent bitmap 95% of the paper's size that holds the
	 * current letter in solid black, which floodFillAt treats as walls.
	 */
	private void renderLetter() {
		if (strokeBitmap != null && !strokeBitmap.isRecycled()) {
			strokeBitmap.recycle();
			strokeBitmap = null;
		}
		String letter = letters[letterIndex];
		strokeBitmap = Bitmap.createBitmap(
				(int) (paper.width * 0.95f), (int) (paper.height * 0.95f), Bitmap.Config.ARGB_8888);
		strokeBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(strokeBitmap);
		// Text size is 98% of the bitmap height, and the measured bounds centre the glyph; e.g. a
		// 700-wide bitmap and a 500-wide glyph start it at x 100.
		paint.setTextSize((int) (strokeBitmap.getHeight() * 0.98f));
		paint.getTextBounds(letter, 0, 1, textBounds);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(letter,
				(strokeBitmap.getWidth() / 2 - textBounds.width() / 2),
				(strokeBitmap.getHeight() / 2 + textBounds.height() / 2),
				paint);
	}

	/**
	 * Draws nothing while the game is not resumed; otherwise paints the cream background, the
	 * pencils, the paper, and then the letter bitmap on top of the paper.
	 */
	@Override
	protected void onDraw(Canvas c) {
		if (!GameActivity.resumed) {
			return;
		}
		if (c == null) {
			return;
		}
		super.onDraw(c);
		if (!isInEditMode()) {
			c.drawColor(Color.parseColor("#FFFDD0"));
			for (int i = 0; i < pencils.size(); i++) {
				// The selected pencil shows 55% of its width at full opacity and the others show
				// 40% at alpha 160; onTouchAt and the board layout read these x values.
				if (selectedIndex == i) {
					DrawableItem pencil = pencils.get(i);
					pencil.x = 0 - (int) (pencil.width * .45f);
					pencils.get(i).draw(c);
				} else {
					DrawableItem pencil = pencils.get(i);
					pencil.x = 0 - (int) (0.6f * pencil.width);
					pencils.get(i).drawWithAlpha(c, 160);
				}
			}
			if (paper != null) {
				paper.draw(c);
			}
		}
		if (strokeBitmap != null && !strokeBitmap.isRecycled()) {
			c.drawBitmap(strokeBitmap,
					paper.x +
							paper.width / 2 - strokeBitmap.getWidth() / 2,
					paper.y + paper.height / 2 - strokeBitmap.getHeight() / 2, null);
		}
	}

	/**
	 * A first touch restores fullscreen if the system bars are showing; the event is then always
	 * consumed and passed on with the coordinates of the pointer that caused it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN &&
				(activity.getWindow().getDecorView().getSystemUiVisibility() &
						View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			activity.hideSystemUi();
		}
		ev.getActionMasked();
		onTouchAt((int) ev.getX(ev.getActionIndex()), (int) ev.getY(ev.getActionIndex()), ev);
		return true;
	}

	/**
	 * Loads the pencils and colours from two resource arrays, lays out the pencils, and adds a
	 * button bar whose button returns to the start screen; in the layout editor it returns early
	 * and leaves every list empty.
	 */
	private void initView(Context context) {
		if (isInEditMode()) {
			return;
		}
		setId(R.id.draws_id);
		ArrayList pencilDrawableIds = GameActivity.gameResources.readResourceIds(
				activity.getResources().obtainTypedArray(R.array.pencils));
		for (int i = 0; i < pencilDrawableIds.size(); i++) {
			pencils.add(new DrawableItem(activity, (Integer) pencilDrawableIds.get(i)));
			// Eight pencils fit in 80% of the height with seven 2% gaps; e.g. height 768 gives
			// 614.4 - 107.52, cast to 506, then 506 / 8 = 63.
			pencils.get(pencils.size() - 1).height =
					(int) (GameActivity.gameResources.screenHeight * 0.8f -
							GameActivity.gameResources.screenHeight * 0.02f * 7.0f) /
							8;
			pencils.get(pencils.size() - 1).adjustWidth();
			pencils.get(pencils.size() - 1).x = 0 -
					(int) (pencils.get(pencils.size() - 1).width * 0.5f);
			// Each pencil sits one 2% margin down, plus one pencil and one gap per index; e.g. at
			// height 768 pencil 1 sits at 15 + 63 + 15 = 93.
			pencils.get(pencils.size() - 1).y =
					(int) (GameActivity.gameResources.screenHeight * 0.02f) +
							pencils.get(pencils.size() - 1).height * i +
							(int) (GameActivity.gameResources.screenHeight * 0.02f) * i;
		}
		ArrayList pencilColorIds = GameActivity.gameResources.readResourceIds(
				activity.getResources().obtainTypedArray(R.array.pencils_colors));
		for (int i = 0; i < pencilColorIds.size(); i++) {
			// Resolved colour ints, parallel to pencils by index.
			pencilColors.add(ContextCompat.getColor(context, (Integer) pencilColorIds.get(i)));
		}

		paint.setTypeface(GameActivity.gameResources.typeface);
		skyDrawable = ContextCompat.getDrawable(activity, R.drawable.sky);
		setClipChildren(false);
		setLongClickable(true);
		setWillNotDraw(false);
		setOnTouchListener(this);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		skyColor = ResourcesCompat.getColor(getResources(), R.color.sky_night,
				activity.getTheme());
		ButtonBar buttonBar = new ButtonBar(getContext());
		buttonBar.addButton(GameActivity.gameResources.homeIcon,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						((GameActivity) getContext()).showStartScreen();
					}
				});
		buttonBar.layoutButtons();
		addView(buttonBar);
	}

	/**
	 * One answer slot; only an unanswered view still showing white text reacts to clicks, and a
	 * click succeeds when its colour equals the selected pencil's colour.
	 */
	private class PencilView extends _AppCompatImageView implements OnClickListener {
		boolean answered = false;
		int color = -1;
		ObjectAnimator scaleAnimator = null;

		public PencilView(Context context) {
			super(context);
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Ignores twins and views already matched, since a match changes textColor away from
			// white.
			if (textColor != Color.WHITE || answered) {
				return;
			}
			if (color == (Integer) pencilColors.get(selectedIndex)) {
				textColor = color;
				correctCount++;
				invalidate();
				// Scales the burst to the screen, giving 1 at 768 pixels tall; e.g. 1536 doubles
				// its velocity and scale ranges.
				float sizeFactor = GameActivity.gameResources.screenHeight / 768.0f;
				stopAnimation();
				if (activity != null) {
					ParticleBurst pb = new ParticleBurst(activity, 20, R.drawable.star, 600);
					pb.setVelocityRange(
							-0.10f * sizeFactor, 0.10f * sizeFactor, -0.10f * sizeFactor,
							0.10f * sizeFactor)
							.setRotationRange(0, 360).setRotationSpeed(120)
							.addEffect(new ScaleFade(0.1f * sizeFactor, 0.7f * sizeFactor, 0, 1000))
							.burstFrom(this, 20);
				}
				// Posts one message code on a match and another on a miss, only while a sound
				// player exists and the game is resumed.
				if (GameActivity.soundPlayer != null && GameActivity.resumed) {
					activity.postMessage(12, 0);
				}
				// Three matches complete the board, and the celebration starts a second later.
				if (correctCount == 3) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showCelebration();
						}
					}, 1000);
				}
			} else {
				if (GameActivity.soundPlayer != null && GameActivity.resumed) {
					activity.postMessage(11, 0);
				}
			}
		}

		/**
		 * Stops the pulse for good and clears any view animation; it runs when the view is
		 * matched.
		 */
		void stopAnimation() {
			clearAnimation();
			if (scaleAnimator != null) {
				// Listeners are removed first so that ending and cancelling trigger none of them.
				// Dropping the animator keeps a pulse whose delayed start is still pending from
				// starting at all.
				scaleAnimator.removeAllListeners();
				scaleAnimator.end();
				scaleAnimator.cancel();
				scaleAnimator = null;
			}
		}

		/**
		 * Builds an endless animation that scales the view to 107% and back, taking 800 ms in each
		 * direction.
		 */
		void startPulse() {
			final PropertyValuesHolder pvhX =
					PropertyValuesHolder.ofFloat(View.SCALE_X, 1.07f);
			final PropertyValuesHolder pvhY =
					PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.07f);
			scaleAnimator =
					ObjectAnimator.ofPropertyValuesHolder(this, pvhX, pvhY);
			scaleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			scaleAnimator.setRepeatMode(ObjectAnimator.REVERSE);
			scaleAnimator.setDuration(800);
			// Starts after 200, 400 or 600 ms, so pulses on different pencils can fall out of
			// step, unless stopAnimation ran first.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scaleAnimator != null) {
						scaleAnimator.start();
					}
				}
			}, (200 + GameActivity.random.nextInt(3) * 200));
		}
	}

	/**
	 * Paper icon with a letter drawn in dark grey at its centre, used both in the letter dialog
	 * and as the board's letter button.
	 */
	private class LetterView extends _AppCompatImageView {
		private String letter = "A";
		private final Rect textBounds = new Rect();

		public LetterView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas c) {
			// Text is drawn only once setLetter has set a drawable and measured the glyph.
			if (getDrawable() != null) {
				super.onDraw(c);
				paint.setAlpha(255);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.DKGRAY);
				c.drawText(letter,
						width / 2 - textBounds.width() / 2,
						height / 2 + textBounds.height() / 2,
						paint);
			}
		}

		/**
		 * Also sizes the view to 13% of the screen width, with the height set by adjustHeight,
		 * then sets the text to 90% of that height and measures the glyph so onDraw can centre it.
		 */
		void setLetter(String letter) {
			this.letter = letter;
			setImageDrawable(
					VectorDrawableCompat.create(getResources(), R.drawable.draw_paper2,
							activity.getTheme()));
			width = (int) (GameActivity.gameResources.screenWidth * 0.13f);
			adjustHeight();
			paint.setTypeface(GameActivity.gameResources.typeface);
			paint.setAntiAlias(true);
			paint.setTextSize((int) (0.90 * height));
			paint.getTextBounds(letter, 0, 1, textBounds);
			textSized = true;
		}
	}
}
