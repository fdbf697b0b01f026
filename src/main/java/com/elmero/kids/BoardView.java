/*
 * A jigsaw screen that builds a square board from a randomly chosen picture, scatters its pieces
 * in two columns beside the board and lets the player drag them into place. buildBoard runs when
 * the view is attached and again from onPuzzleCompleted; it replaces the board, asks
 * PuzzleBoard.build to fill the shared pieces list, shuffles that list and positions each view.
 * Touches flow from onTouch, which picks coordinates, into dispatchTouch, which grabs, moves and
 * drops pieces. activePointerId and activePiece carry a drag from its DOWN through MOVE to UP.
 * When no piece is left unplaced, the board is marked solved and a celebration follows.
 */
package com.elmero.kids;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Collections;

import board.PuzzleBoard;
import board.PuzzlePiece;
import app.game.ButtonBar;
import model.Difficulty;

/**
 * Jigsaw board view: board rendering, piece placement and drag handling.
 */
public class BoardView extends CelebrationView
		implements View.OnTouchListener {

	private int backgroundColor = 0;
	private PuzzleBoard board;
	private boolean attached = false;
	private boolean dirty = false;
	/**
	 * Offset from the touch point to the piece's top-left corner, taken on DOWN and added back on
	 * MOVE so the piece does not jump under the finger.
	 */
	private float offsetX;
	private float offsetY;

	/**
	 * -1 means no drag is in progress; set on DOWN and cleared on UP or CANCEL.
	 */
	private int activePointerId = -1;
	/**
	 * Index into pieces of the dragged piece; while it is set, dispatchTouch ignores every other
	 * piece.
	 */
	private int activePiece = -1;
	/**
	 * The board's offset inside this view. Piece targets are in board coordinates, so touch points
	 * have these subtracted before testing.
	 */
	int topMargin = 0;
	int leftMargin = 0;

	/**
	 * Indices into imageIds already shown. With 5 images, the list is cleared once 4 are used, so
	 * the pick loop always has a free index.
	 */
	private ArrayList usedIndices = new ArrayList();
	/**
	 * Filled by PuzzleBoard.build and then shuffled; list order decides layout, hit priority and
	 * stacking.
	 */
	private ArrayList pieces = new ArrayList();
	private final Rect boundsRect = new Rect();
	private VectorDrawableCompat panel = null;
	private ArrayList imageIds;

	public BoardView(Context context) {
		super(context);
		this.init(context);
	}

	/**
	 * For DOWN, the first unplaced piece in list order whose bounds hold the point wins, because
	 * later pieces then fail the activePiece check.
	 */
	private void dispatchTouch(int tX, int tY, MotionEvent event) {
		// converting the action masked in order to define the cases
		for (int i = 0; i < pieces.size(); i++) {
			View v = ((PuzzlePiece)pieces.get(i)).view;
			if (v != null && !((PuzzlePiece)pieces.get(i)).placed && (this.activePiece <= -1 || this.activePiece == i)) {
				// Bounds come from position and layout size, so the enlarged scale applied while
				// dragging does not grow the hit area.
				boundsRect.set((int)v.getX(), (int)v.getY(), (int)v.getX() +
								v.getWidth(), (int)v.getY() + v.getHeight());
				// && binds before ||, so during a MOVE the active pointer keeps dragging its piece
				// even after the finger leaves the piece's bounds. activePointerId is a pointer id,
				// which stays with its finger when another finger lets go.
				if (boundsRect.contains(tX, tY) || this.activePointerId ==
						event.getPointerId(event.getActionIndex()) && event.getActionMasked() ==
						MotionEvent.ACTION_MOVE) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							this.activePointerId = event.getPointerId(event.getActionIndex());
							this.activePiece = i;
							// Example: piece at x 300, touch at 320, so offsetX is -20; moving the
							// finger to 500 puts the piece at 480.
							this.offsetX = v.getX() - tX;
							this.offsetY = v.getY() - tY;
							// scale / (scale * 0.6) reduces to 1 / 0.6, so a held piece is drawn
							// about 1.67 times larger whatever its scale.
							v.setScaleX(((PuzzlePiece)pieces.get
									(i)).scale / (((PuzzlePiece)pieces.
									get(i)).scale * 0.6F));
							v.setScaleY(((PuzzlePiece)pieces.get
									(i)).scale / (((PuzzlePiece)pieces.
									get(i)).scale * 0.6F));
							v.bringToFront();
							break;
						case MotionEvent.ACTION_MOVE:
							// A zero duration moves the view at once, so the piece tracks the
							// finger without lag.
							v.animate().x(tX +
									this.offsetX).y(
									tY + this.
									offsetY).setDuration(0L).start();
							v.getX();
							v.getPivotX();
							v.getY();
							v.getPivotY();

							break;
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Clearing both ends the drag, so the next DOWN may pick any piece.
							this.activePointerId = -1;
							this.activePiece = -1;
							// The drop point, not the piece's corner, is tested. Example: margins
							// 525 and 70 turn a drop at (700, 300) into (175, 230) in board
							// coordinates.
							if (((PuzzlePiece)
									pieces.get(i)).target.contains(tX - leftMargin, tY - topMargin)) {
								((PuzzlePiece)pieces.get(i)).placed = true;
								this.board.invalidate();
								// With the pivot at the corner, the enlarged scale grows right and
								// down from the position set next, so the top-left corner lands on
								// target.left and target.top.
								v.setPivotX(0.0F);
								v.setPivotY(0.0F);
								v.animate().x(this.leftMargin +
										((PuzzlePiece)pieces.get(i)).target.left)
										.y(this.topMargin + ((PuzzlePiece)pieces.get(i)).target.top).setDuration(0L).start();
							} else {
								v.setScaleX(1.0F);
								v.setScaleY(1.0F);
							}
							int unplacedCount = 0;

							// Unplaced views are raised over placed ones, and their count decides
							// whether the puzzle is done.
							for(int index = 0; index < pieces.size(); ++index) {
								if (!((PuzzlePiece)pieces.get(index)).placed) {
									((PuzzlePiece)pieces.get(index)).view.bringToFront();
									++unplacedCount;
								}
							}

							if (unplacedCount == 0) {
								for(int index = 0; index < pieces.size(); ++index) {
									removeView(((PuzzlePiece)pieces.get(index)).view);
								}

								// The board is marked solved and redrawn before the celebration,
								// which is posted 1500 ms later on the calling thread's looper.
								this.board.solved = true;
								this.board.invalidate();
								(new Handler()).postDelayed(new Runnable() {
									@Override
									public void run() {
										showCelebration();
									}
								}, 1500L);
							}
					}
				}
			}
		}

	}


	/**
	 * Skipped in the layout editor. Otherwise it loads the picture list, prepares the view for
	 * drawing and touch, and adds a button bar whose home button returns to the start screen.
	 */
	private void init(Context context) {
		if (this.isInEditMode()) return;
		imageIds = GameActivity.gameResources.readResourceIds(this.activity.getResources().obtainTypedArray(R.array.jigsaw));

		// UI setup
		this.setClipChildren(false);
		this.setId(R.id.baby_xylophone_id);
		this.setLongClickable(true);
		// A ViewGroup skips onDraw unless this is cleared, and the background and panel are drawn
		// there.
		this.setWillNotDraw(false);
		this.setOnTouchListener(this);
		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);



		// resources

		this.backgroundColor = ResourcesCompat.getColor(this.getResources(), R.color.sun_outer, this.activity.getTheme());

		// buttons

		ButtonBar buttonBar = new ButtonBar(this.getContext());
		buttonBar.fillColor = ResourcesCompat.getColor(this.getResources(), R.color.pencil_yellow, this.activity.getTheme());

		buttonBar.addButton(GameActivity.gameResources.homeIcon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GameActivity)BoardView.this.getContext()).showStartScreen();
			}
		});

		buttonBar.layoutButtons();
		this.addView(buttonBar);
		panel = GameActivity.gameResources.loadDrawable(R.drawable.panel_sqr);
	}


	/**
	 * Starts a fresh puzzle; if building throws, it falls back to the start screen.
	 */
	@Override
	public void onPuzzleCompleted() {
		try {
			this.buildBoard();
		} catch (Exception e) {
			((GameActivity)this.getContext()).showStartScreen();
		}

	}

	/**
	 * Each call replaces the board and all piece views, picks a picture not recently used and lays
	 * the pieces out around the board.
	 */
	public void buildBoard() {

		if (this.board != null) {
			// The old board's bitmap is recycled before the board is dropped.
			if (this.board.bitmap != null && !this.board.bitmap.isRecycled()) {
				this.board.bitmap.recycle();
			}

			this.removeView(this.board);
		}

		this.board = new PuzzleBoard(this.activity);

		int boardSize = (int) (GameActivity.gameResources.screenHeight * 0.75F);
		// Example: screenHeight 1000 and screenWidth 1800 give boardSize 750, leftMargin 525 and
		// topMargin 70.
		this.leftMargin = (GameActivity.gameResources.screenWidth - boardSize) / 2;
		this.topMargin = (int)(GameActivity.gameResources.screenHeight * 0.07F);
		ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(boardSize, boardSize);
		params.setMargins(this.leftMargin, this.topMargin, 0, 0);
		this.board.setLayoutParams(params);
		this.addView(this.board);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and no alpha. Turning off inScaled keeps the decoded
		// size free of density scaling.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inScaled = false;
		options.inDensity = this.getResources().getDisplayMetrics().densityDpi;

		int i;
		// Views from the previous puzzle are detached before the list is refilled.
		for(i = 0; i < this.pieces.size(); ++i) {
			if (((PuzzlePiece)this.pieces.get(i)).view != null && ((PuzzlePiece)this.pieces.get(i)).view.getParent() != null) {
				this.removeView(((PuzzlePiece)this.pieces.get(i)).view);
			}
		}

		this.pieces.clear();
		i = GameActivity.random.nextInt(imageIds.size());

		if (this.usedIndices.size() > imageIds.size() - 2) {
			this.usedIndices.clear();
		}

		while(this.usedIndices.contains(i)) {
			i = GameActivity.random.nextInt(imageIds.size());
		}

		this.usedIndices.add(i);

		Bitmap picture = BitmapFactory.decodeResource(this.getResources(),
				(Integer) imageIds.get(i), options);
		// Stretched to the square board, ignoring the picture's aspect ratio.
		picture = Bitmap.createScaledBitmap(picture, boardSize, boardSize, false);

		this.board.build(this.pieces, picture, Difficulty.EASY, null);
		// Shuffling makes both the pre-placed piece and the column order random.
		Collections.shuffle(this.pieces);
		// The last piece starts already placed on the board.
		((PuzzlePiece)this.pieces.get(this.pieces.size() - 1)).placed = true;
		((PuzzlePiece)this.pieces.get(this.pieces.size() - 1)).place(this, this.leftMargin,
				this.topMargin);

		// Four pieces of width 0.6 × scale per column, with five equal gaps. For height 1000 and
		// scale 200: (1000 - 480) / 5 = 104.
		int spacing = (GameActivity.gameResources.screenHeight - (int)(0.6F * ((PuzzlePiece)this.pieces.get(0)).scale) * 4) / 5;

		int index;
		int pieceX;
		// Pieces 0 to 3 form the left column. Example with spacing 104 and piece height 120: tops
		// at 104, 328, 552, 776.
		for(index = 0; index < 4; ++index) {
			// pieceX is passed as place's horizontal argument, centering the column in the left margin
			// plus random jitter. A leftMargin under 5 makes nextInt(0) throw.
			pieceX = this.leftMargin / 2 - (int)(0.6F * ((PuzzlePiece)this.pieces.get(index)).scale) * 2 / 3 + GameActivity.random.nextInt(this.leftMargin / 5);
			PuzzlePiece piece = (PuzzlePiece)this.pieces.get(index);
			piece.place(this, pieceX, (index + 1) * spacing + index * (int)(0.6F * ((PuzzlePiece)this.pieces.get(index)).scale));
		}

		for(index = 4; index < 8; ++index) {
			// Pieces 4 to 7 use the same sums, measured from the board's right edge, so they
			// center in the right margin.
			pieceX = this.leftMargin + boardSize + this.leftMargin / 2 - (int)(0.6F * ((PuzzlePiece)this.pieces.get(index)).scale) * 2 / 3 + GameActivity.random.nextInt(this.leftMargin / 5);
			PuzzlePiece piece = (PuzzlePiece)this.pieces.get(index);
			piece.place(this, pieceX, (index - 4 + 1) * spacing + (index - 4) * (int)(0.6F * ((PuzzlePiece)this.pieces.get(index)).scale));
		}

		boundsRect.set(this.leftMargin, this.topMargin, this.leftMargin + boardSize, this.topMargin + boardSize);
		// grow the panel slightly beyond the board
		int inset = (int)(-boardSize * 0.06);
		boundsRect.inset(inset, inset);
		this.panel.setBounds(boundsRect);
		this.board.invalidate();

	}

	/**
	 * Each attach rebuilds the board. Failures leave the view without a fresh board.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.attached = true;
		this.setClipChildren(false);
		this.setClipToPadding(false);


			try {
				this.buildBoard();
			} catch (Exception e) {
				// board setup failures are ignored here
			}


	}

	@Override
	protected void onDetachedFromWindow() {
		this.attached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Nothing is drawn while the activity is not resumed. Children such as the board and pieces
	 * are drawn after onDraw, so they sit above the panel.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!GameActivity.resumed) {
			return;
		}

		if(canvas == null) return;
		super.onDraw(canvas);

		if (!this.isInEditMode()) {
			canvas.drawColor(this.backgroundColor);
			this.panel.draw(canvas);
		}

	}

	/**
	 * Returning true consumes every event, so the rest of each gesture keeps arriving here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// if the system UI has become visible, hide it again
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if ((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					activity.hideSystemUi();
				}
				break;
		}

		int X = 0;
		int Y = 0;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			X = (int)event.getX(event.getActionIndex());
			Y = (int)event.getY(event.getActionIndex());
		}

		// ACTION_MOVE carries every pointer, so the tracked pointer is read. If it is not among
		// them, X and Y stay 0.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && (this.activePointerId > -1 && event.findPointerIndex(this.activePointerId) > -1)) {
			X = (int)event.getX(event.findPointerIndex(this.activePointerId));
			Y = (int)event.getY(event.findPointerIndex(this.activePointerId));
		} else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
			X = (int)event.getX(event.getActionIndex());
			Y = (int)event.getY(event.getActionIndex());
		}
		this.dispatchTouch(X, Y, event);
		return true;
	}

}
