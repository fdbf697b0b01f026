/*
 * Builds an eight-key xylophone screen with two song modes and multi-touch play. setUp lays out
 * the keys and picks one of three theme colours. onTouch sends taps on the two drawn buttons to a
 * song menu and passes every other touch through dispatchPointer to each key's updatePointer,
 * which calls pressKey on a new hit. The play button previews a song by pressing keys on a timer
 * (startSong, playSongStep). The note button starts guided play, where only the next key is
 * enabled and pressing it schedules the following one (restartSong, playSongNote,
 * scheduleNextNote). Both modes share songStep and one Handler, and stop stepping once the view is
 * detached or the activity is not resumed.
 */
package com.elmero.kids;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.game.ButtonBar;
import app.game.DrawableItem;
import app.game.GameResources;
import particles.ParticleBurst;
import effects.AlphaFade;
import effects.ScaleFade;

import java.util.ArrayList;

/**
 * View for the xylophone puzzle
 */
public class BabyXylophoneView extends CelebrationView implements View.OnTouchListener{

	/**
	 * Eight NoteKeyView instances in left-to-right order. A song value n maps to index n-1, and
	 * onTouch and onDraw rely on all eight being present.
	 */
	private final ArrayList keyViews= new ArrayList();
	
	/**
	 * Three sprite items, shared by the faint background notes in onDraw and by the particle
	 * bursts of the keys.
	 */
	private final ArrayList noteSprites= new ArrayList();
	/**
	 * Per-slot state for the five background notes. x and y stay at zero until onDraw first
	 * chooses them.
	 */
	private final int spriteXs[]={0,0,0,0,0};
	private final int spriteYs[]={0,0,0,0,0};
	private final int spriteIndices[]={-1,-1,-1,-1,-1};
	
	private DrawableItem noteButton;
	private DrawableItem playButton;
	
	private boolean attached= false;
	
	/**
	 * Action index of the most recent down pointer, or -1. onTouch reads move coordinates from it
	 * while it is still within the event's pointer count.
	 */
	private int activePointer= -1;

	/**
	 * Position in the current song's note array, shared by preview and guided play. Each start
	 * resets it to zero.
	 */
	private int songStep= 0;
	
	/**
	 * themeIndex picks one of three colours in setUp. themeColor tints the background, the song
	 * dialog, its labels and the two buttons.
	 */
	private int themeIndex= 0;
	private int themeColor= 0;
	
	/**
	 * A single handler runs all timed song steps, so removeCallbacksAndMessages(null) cancels
	 * pending steps of both modes at once.
	 */
	private Handler handler= new Handler();

	public BabyXylophoneView(Context context) {
		super(context);
		setUp(context);
	}
	
		
	/**
	 * Reads the note at songStep from the song's array, using 1 when the entry is missing. When
	 * songIndex has no resource, the twinkle array is used instead.
	 */
	private void playSongNote(final int songIndex) {
		
		// Guided mode: every key is dimmed (disabled) and only the song's current key is
		// re-enabled. It is tagged with guidedSongIndex so that pressing it calls scheduleNextNote.
		if(!attached || !GameActivity.resumed) return;
		
		int note= 0;
		try{
			final TypedArray songNotes = this.getResources().obtainTypedArray(GameActivity.gameResources.songs.getResourceId(songIndex, R.array.song_twinkle));
			note= songNotes.getInt(this.songStep, 1);
			
			// dim all keys
			for (int j = 0; j < this.keyViews.size(); j++) {
				((NoteKeyView)this.keyViews.get(j)).dim();
				((NoteKeyView)this.keyViews.get(j)).guidedSongIndex= -1;
			}
			
			// play note
			if(note > 0 && note<=this.keyViews.size()){
				((NoteKeyView)this.keyViews.get(note-1)).highlight();
				((NoteKeyView)this.keyViews.get(note-1)).guidedSongIndex= songIndex;
				((NoteKeyView)this.keyViews.get(note-1)).showOverlay();
			}
						
			songNotes.recycle();
		}catch(Exception e){
			// Any failure while reading the song leaves all keys enabled and untagged, the same
			// state that releaseAllKeys produces.
			for (int j = 0; j < this.keyViews.size(); j++) {
				((NoteKeyView)this.keyViews.get(j)).highlight();
				((NoteKeyView)this.keyViews.get(j)).guidedSongIndex= -1;
			}
		}
	}

	/**
	 * show the next note in the song
	 */
	private void scheduleNextNote(final int songIndex) {
		 
		try{
			if(!attached || !GameActivity.resumed) return;
			TypedArray songNotes = this.getResources().obtainTypedArray(GameActivity.gameResources.songs.getResourceId(songIndex, R.array.song_twinkle));
			// The step advances before reading, so the note looked up is the one after the key
			// just pressed. Example with notes {3, 0, 5}: after key 3 at step 0, the step becomes
			// 1. The 0 is skipped to step 2 with a 1100 ms delay, and playSongNote then enables
			// key 5. Pressing it moves the step to 3, which equals the length, so the celebration
			// follows after 500 ms.
			this.songStep++;
			
			if(this.songStep < songNotes.length()){
				
				int note = songNotes.getInt(this.songStep, 1);
				
				// A value below 1 is a pause. The step moves past it, but the pause value still
				// chooses the delay below. Only one pause in a row is skipped.
				if(note < 1){
					// skip pause notes to next note
					this.songStep++;
				}
				// time delay according to the next note
				int delay = 100;
				// A 0 waits 1100 ms, a -1 waits 600 ms, and any key note waits 100 ms.
				if(note == 0) delay = 1100;
				else if(note == -1) delay = 600;
				
				// This uses the field's Handler, so handler.removeCallbacksAndMessages in startSong
				// and restartSong cancels these guided-mode posts when another song is picked.
				this.handler.postDelayed(new Runnable() {
					public void run() {
						playSongNote(songIndex);
					}
				}, delay);
			}else{

				// Signal end of song
				
				this.handler.postDelayed(new Runnable() {
					public void run() {
						showCelebration();	
					}
				}, 500);
			}
			
			songNotes.recycle();
		}catch(Exception e){}	
	}
	
	
	/**
	 * Song chooser dialog. mode indicates whether start the game or just
	 * preview the song
	 */
	private void showSongMenu(final int mode) {
		// Builds the dialog in code: a title-less window holding a padded, translucent,
		// theme-coloured panel with the song list inside.
		final Dialog dialog = new Dialog(this.getContext());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface dialog) {
			}
		});
		
		// The panel is 70% of the screen width. At 1280 px that is 896 px, with 25 px of padding
		// on each side (2%, truncated).
		RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(
				(int) (GameActivity.gameResources.screenWidth*0.7), RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		final RelativeLayout dialogView = new RelativeLayout(getContext());
		dialogView.setBackgroundColor(GameResources.withAlphaFraction(this.themeColor, 0.7F));
		dialogView.setPadding((int)(GameActivity.gameResources.screenWidth*0.02),(int)(GameActivity.gameResources.screenWidth*0.02),(int)(GameActivity.gameResources.screenWidth*0.02),(int)(GameActivity.gameResources.screenWidth*0.02));
		dialog.addContentView(dialogView, dialogParams); 

		final ListView menuList = new ListView(getContext());
		
		menuList.setAdapter(new SongListAdapter(getContext()));
		
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view,
					final int which, final long id) {
				// Mode 0, opened by the note button, starts guided play through restartSong. Mode
				// 1, from the play button, starts the preview through startSong.
				dialog.dismiss();

				if(mode == 0) restartSong(which);
				if(mode == 1) startSong(which);
				
			}
		});
		// The list width is the panel width minus both paddings: 896 - 2*25 = 846 px on a 1280 px
		// screen.
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				(int) (GameActivity.gameResources.screenWidth*0.7) - (int) (GameActivity.gameResources.screenWidth*0.02)*2, RelativeLayout.LayoutParams.WRAP_CONTENT);

		dialogView.addView(menuList, listParams);
		
		try{
			dialog.show();
		}catch(Exception e){
			// If showing fails, the dialog is dropped and a garbage collection is requested.
			System.gc();
		}
	}
	
	/**
	 * List adapter for song chooser
	 */
	class SongListAdapter extends BaseAdapter {
		private final Context context;

		SongListAdapter(final Context context) {
			this.context = context;
		}

		public int getCount() {
			int count = 0;
			try{

				// The row count comes from the song title array. If reading it throws a
				// RuntimeException, the menu shows no rows.
				count = GameActivity.gameResources.songTitles.length();
				
			}catch(RuntimeException e){}
			
			return count;
		}

		public Object getItem(final int position) {
			// Items are identified by position, which is also the index into the songs, titles and
			// icons arrays.
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}
		
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			View row = convertView;

			// Recycled rows skip inflation. The icon and title below are set again for the new
			// position.
			if (row == null) {
				final LayoutInflater inflater = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				row = inflater.inflate(R.layout.coose_song_listitem, parent, false);
			}

			final TextView label = row.findViewById(R.id.id_song_title);
			
			final _AppCompatImageView img = row.findViewById(R.id.id_song_img);
			
			// The icon is a square 5% of the screen width, 64 px at 1280 px.
			img.width= (int)(GameActivity.gameResources.screenWidth*0.05F);
			img.height= (int)(GameActivity.gameResources.screenWidth*0.05F);

			try{
				// A missing or failing icon is ignored and does not stop the title from being set.
				img.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.songIcons.getResourceId(position, 0)));
			}catch(Exception e){}
			
			label.setText(GameActivity.gameResources.songTitles.getText(position));
			
			label.setTextColor(GameResources.withAlpha(themeColor, 2));
			label.setTypeface(GameActivity.gameResources.typeface);
			// The text size is 3.1% of the screen width in pixels, about 39.7 px at 1280 px.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					GameActivity.gameResources.screenWidth*0.031F);
			
			return row;
		}
	}
	
	
	private void setUp(Context context) {
		
		// In the layout editor nothing below runs, leaving a plain view.
		if(isInEditMode()) return;
		
		setClipChildren(false);
		setId(R.id.baby_xylophone_id);
		setLongClickable(true);
		setWillNotDraw(false);
		// Touches on this view go to onTouch, which forwards them to the keys through
		// dispatchPointer.
		setOnTouchListener(this);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		final ButtonBar buttonBar= new ButtonBar(this.getContext());
		
		buttonBar.addButton(GameActivity.gameResources.homeIcon, new OnClickListener() {
			@Override
			public void onClick(View v) {
				((GameActivity)getContext()).showStartScreen();
			}
		});
		
		buttonBar.layoutButtons();
		
		addView(buttonBar);
		
		// The context must be a GameActivity; the cast throws otherwise.
		GameActivity act= (GameActivity)context;
		
		this.noteButton= new DrawableItem(act, R.drawable.note_btn);
		this.playButton= new DrawableItem(act, R.drawable.note_btn_play);
		
		this.noteSprites.add(new DrawableItem(act, 	R.drawable.note_1));
		this.noteSprites.add(new DrawableItem(act, 	R.drawable.note_2));
		this.noteSprites.add(new DrawableItem(act, 	R.drawable.note_3));
		
		// Picks 0, 1 or 2. The switch maps each to a colour, with 0 and any other value using the
		// default.
		this.themeIndex= GameActivity.random.nextInt(3);
		
		int color;
		
		switch(this.themeIndex){
		case 1:
			color=Color.parseColor("#90ddf9");
			this.themeColor= color;
			break;
		case 2:
			color=Color.parseColor("#fdd975");
			this.themeColor= color;
			break;
		case 0:
		default:
			color=Color.parseColor("#D5DC6C");
			this.themeColor= color;
		}
		
		this.setBackgroundColor(color);
		
		// sizes
		int w= (int)((GameActivity.gameResources.screenWidth*0.8F-GameActivity.gameResources.screenWidth*0.02F*7)/8);
		
		// Key width w is (0.8W - 7*0.02W)/8 = 0.0825W, which fits eight keys and seven 2% gaps
		// into 80% of the width. At W=1280, w=105.
		for(int i=0;i<8;i++){
			final NoteKeyView iv = new NoteKeyView(context);
			// noteIndex runs from 1 to 8, matching the song values and the message sent on a
			// press.
			iv.noteIndex=i+1;
			this.keyViews.add(iv);
			iv.width= w;
			// images
			iv.setImageDrawable(GameActivity.gameResources.loadDrawable(GameActivity.gameResources.noteDrawables.getResourceId(i, 0)));
			iv.adjustHeight();
			iv.lockSize= true;
			
			// layout
			RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(0,0);
			
			// The left margin is 10% of the width plus i keys and i gaps. At W=1280, key 7 starts
			// at 128+735+179=1042. The top margin subtracts the key's height, so every key's
			// bottom sits at 70% of the screen height.
			params.setMargins((int)(GameActivity.gameResources.screenWidth*0.1F)+w*i + (int)(GameActivity.gameResources.screenWidth*i*0.02F), 
					(int)(GameActivity.gameResources.screenHeight*0.7F)-iv.height, 0, 0);
			iv.setLayoutParams(params);
			
			this.addView(iv);
		}
	}

	/**
	 * Every key sees every pointer change and decides by its own hit test. A key holds only one
	 * pointer index at a time.
	 */
	private void dispatchPointer(int x, int y, MotionEvent event){

		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// Remembers which pointer went down so that later moves in onTouch can follow it.
			this.activePointer= event.getActionIndex();
			for (int i = 0; i < this.keyViews.size(); i++) {
				((NoteKeyView)this.keyViews.get(i)).updatePointer(event.getActionIndex(), x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < this.keyViews.size(); i++) {
				((NoteKeyView)this.keyViews.get(i)).updatePointer(event.getActionIndex(), x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// On lift or cancel, every key receives (0,0) rather than the lifted pointer's
			// position. A key whose bounds don't contain that point releases its pointer and
			// returns to full alpha.
			for (int i = 0; i < this.keyViews.size(); i++) {
				((NoteKeyView)this.keyViews.get(i)).updatePointer(event.getActionIndex(), 0, 0);
			}
			// Only the tracked pointer clears activePointer; lifting another finger leaves it set.
			if(this.activePointer == event.getActionIndex()){
				this.activePointer=-1;
			}
			break;
		}
	}
	
	/**
	 * Enable all keys and clear their playing state
	 */
	private void releaseAllKeys(){
		// Unlike restartSong, this leaves any overlays in place.
		for (int j = 0; j < this.keyViews.size(); j++) {
			((NoteKeyView)this.keyViews.get(j)).highlight();
			((NoteKeyView)this.keyViews.get(j)).guidedSongIndex= -1;
		}
	}
	
	/**
	 * Play the whole song
	 */
	private void playSongStep(final TypedArray songNotes) {
		
		// Each call plays one step and posts itself again with the same TypedArray. The array is
		// recycled when the song ends, or when playback stops because the view is detached or the
		// activity is paused. Example with notes {1, 0, 3}: key 1 sounds, 600 ms later the 0 plays
		// nothing, 600 ms after that key 3 sounds, and step 3 ends the song.
		int note= 0, delay= 0;
		
		try{
			if(this.attached && GameActivity.resumed){
				
				// Missing entries read as 0, which is a silent step.
				note= songNotes.getInt(this.songStep, 0);
				
				// Keys still dimmed by guided play stay silent here, since pressKey returns early
				// for disabled keys.
				if(note>0){
					((NoteKeyView)this.keyViews.get(note-1)).pressKey();
				}
		
				this.songStep++;
				
				if(this.songStep < songNotes.length()){
					Runnable r= new Runnable() {
						public void run() {
							playSongStep(songNotes);
						}
					};
					
					// The delay after a step depends on the value just played: -1 shortens it to
					// 400 ms, and all other values wait 600 ms.
					delay= 600; // regular interval
					if(note==0)delay=600; // whole pause
					else if(note==-1)delay=400;// short pause
					
					// Clearing first keeps only one pending step in the handler.
					this.handler.removeCallbacksAndMessages(null);
					this.handler.postDelayed(r, delay);
				}else{
					songNotes.recycle();
				}
			}else{
				songNotes.recycle();
			}
		}catch(Exception e){}
	}
	
	private void startSong(int which) {
		this.songStep=0;
		// The preview always starts from the first note. The song array falls back to twinkle when
		// the index has no resource.
		final TypedArray songNotes = this.getResources().obtainTypedArray(GameActivity.gameResources.songs.getResourceId(which, R.array.song_twinkle));
		// Cancels any pending step of either mode before the first step plays.
		this.handler.removeCallbacksAndMessages(null);
		this.playSongStep(songNotes);
		
	}
	
	private void restartSong(final int songIndex) {
		
		// Overlays and playing tags are cleared and all keys re-enabled before playSongNote dims
		// all but the first note. Any pending step of the previous song is cancelled.
		this.songStep=0;
		this.handler.removeCallbacksAndMessages(null);
		
		for (int j = 0; j < this.keyViews.size(); j++) {
			((NoteKeyView)this.keyViews.get(j)).removeOverlay();
			((NoteKeyView)this.keyViews.get(j)).guidedSongIndex= -1;
		}
		
		releaseAllKeys();
		
		playSongNote(songIndex);
	}

	@Override
	public void onPuzzleCompleted() {
		// Re-enables every key and drops any guided tag.
		releaseAllKeys();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// attached gates all song steps. Clearing it on detach stops timed playback at its next
		// run.
		this.attached= true;
		
		setClipChildren(false);
		setClipToPadding(false);
		
		// puppy mascot animation
		PuppyView puppy= new PuppyView(getContext());
		puppy.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		addView(puppy);
		puppy.setX(10.0f);
		puppy.setY(GameActivity.gameResources.screenHeight-puppy.height);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		this.attached= false;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas == null) return;
		// When the activity is not resumed nothing is drawn, not even the superclass content.
		if(!GameActivity.resumed) return;
		
		super.onDraw(canvas);
		if(isInEditMode()) return;
		
		// Sprites are drawn only when all three sprite items exist.
		if(this.noteSprites.size()!=3) return;
			
		//Sprites
		int spriteH= (int)(GameActivity.gameResources.screenHeight*0.2);
		
		// Draws five background notes, each 20% of the screen height tall, placed once. Slot i
		// gets x in [i*0.2W, i*0.2W+0.15W) and y in [0.05H, 0.25H); at W=1280, slot 2 falls
		// between 512 and 703. The three sprite items are shared, so each slot overwrites an
		// item's position just before drawing it.
		for(int i=0;i<5;i++){
			
			// Zero marks a slot with no value chosen yet (-1 for the sprite, whose choices start at
			// 0). Chosen values are kept across frames so sprites hold their place.
			if(this.spriteIndices[i]==-1){
				this.spriteIndices[i]= GameActivity.random.nextInt(this.noteSprites.size());
			}
				
			int spriteIndex= this.spriteIndices[i];
			
			((DrawableItem)this.noteSprites.get(spriteIndex)).height= spriteH;
			((DrawableItem)this.noteSprites.get(spriteIndex)).updateBounds();
				
			if(this.spriteYs[i]==0){
				this.spriteYs[i]= (int)(GameActivity.gameResources.screenHeight*0.05 + 
						GameActivity.random.nextInt((int)(GameActivity.gameResources.screenHeight*0.2)));
			}
			
			if(this.spriteXs[i]==0){
				this.spriteXs[i]= (int)(i*GameActivity.gameResources.screenWidth*0.2D) + 
					GameActivity.random.nextInt((int)(GameActivity.gameResources.screenWidth*0.15));
			}

			((DrawableItem)this.noteSprites.get(spriteIndex)).y= this.spriteYs[i];
			((DrawableItem)this.noteSprites.get(spriteIndex)).x= this.spriteXs[i];
			
			((DrawableItem)this.noteSprites.get(spriteIndex)).drawWithAlpha(canvas, 80);
		}

		// note button
		if(this.noteButton!=null){
			// Both buttons are sized and placed on every frame, so the bounds used by onTouch's
			// hit tests reflect the last draw.
			this.noteButton.height= (int)(GameActivity.gameResources.screenHeight*0.15);
			this.noteButton.adjustWidth();
			this.noteButton.updateBounds();
			
			// The note button's left edge aligns with the first key.
			this.noteButton.x= (int)((NoteKeyView)this.keyViews.get(0)).getX();
			this.noteButton.y= (int)(GameActivity.gameResources.screenHeight*0.015);
			this.noteButton.drawTinted(canvas, this.themeColor, PorterDuff.Mode.OVERLAY);
		}
		// play button
		if(this.playButton!=null){
			this.playButton.height= (int)(GameActivity.gameResources.screenHeight*0.15);
			this.playButton.adjustWidth();
			this.playButton.updateBounds();
			
			// The right edge of the last key; the play button is right-aligned to it.
			int rightX= (int)((NoteKeyView)this.keyViews.get(7)).getX() + ((NoteKeyView)this.keyViews.get(7)).getWidth();
						
			this.playButton.x= rightX - this.playButton.width;
			this.playButton.y= (int)(GameActivity.gameResources.screenHeight*0.015);
			this.playButton.drawTinted(canvas, this.themeColor, PorterDuff.Mode.OVERLAY);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch handling needs all eight keys; until then, touches are not consumed.
		if(this.keyViews.size()!=8) return false;
		// set immersive mode
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			// A first finger down hides the system bars again when the fullscreen flag has been
			// cleared.
			if((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
				activity.hideSystemUi();
			}
		}
		
		int x1=0;
		int y1=0;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			x1 = (int) event.getX(event.getActionIndex());
			y1 = (int) event.getY(event.getActionIndex());
			
			// note button
			if(this.noteButton.getBoundsRect().contains(x1, y1)){
				showSongMenu(0);
				return true;
			}
			// play button
			if(this.playButton.getBoundsRect().contains(x1, y1)){
				showSongMenu(1);
				return true;
			}
		}
		
		if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
			// Moves follow the remembered down pointer while it is still in the event. Otherwise
			// x1 and y1 stay 0 and (0,0) is passed on.
			if(this.activePointer>-1 && event.getPointerCount() > this.activePointer){
				x1= (int)event.getX(this.activePointer);
				y1= (int)event.getY(this.activePointer);
			}
		}else{
			x1 = (int) event.getX(event.getActionIndex());
			y1 = (int) event.getY(event.getActionIndex());
		}
		
		dispatchPointer(x1, y1, event);

		return true;
	}
	
	/**
	 * Each key has its own image view
	 */
	private class NoteKeyView extends _AppCompatImageView {
		/**
		 * Index of the pointer currently on this key, or -1 when the key is free.
		 */
		int pointerIndex= -1;
		private int noteIndex= 0;
		/**
		 * Disabled keys ignore pointer updates, presses and particle bursts. dim and highlight
		 * switch this flag.
		 */
		private boolean enabled= true;
		GameActivity activity;
		
		// to indicate that this note is being played
		int guidedSongIndex= -1;
		
		/**
		 * Marker image shown over the key in guided play, created by showOverlay.
		 */
		_AppCompatImageView overlay= null;
		
		public NoteKeyView(Context context) {
			super(context);
			activity= (GameActivity) context;
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Dropped on detach; burstNoteParticles skips the burst while it is null.
			activity= null;
		}
		
		void removeOverlay(){
			// Only a visible overlay is removed from the parent layout and forgotten.
			if(this.overlay != null && this.overlay.getVisibility()==View.VISIBLE){
				((RelativeLayout)getParent()).removeView(this.overlay);
				this.overlay= null;
			}
		}
		
		void dim(){
			this.enabled= false;
			this.setAlpha(0.4F);
		}

		void highlight(){
			this.enabled= true;
			this.setAlpha(1.0F);
		}
		
		void showOverlay(){
			this.overlay= new _AppCompatImageView(activity);
			
			// The overlay is 60% of the key's width and is centred on the key.
			this.overlay.width= (int)(this.getWidth() * 0.6);
			this.overlay.setImageDrawable(GameActivity.gameResources.loadDrawable(R.drawable.note_x));
			this.overlay.adjustHeight();
			
			RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
					this.overlay.width, this.overlay.height);
			
			this.overlay.setLayoutParams(params);
			
			((RelativeLayout)this.getParent()).addView(this.overlay);
						
			this.overlay.setX(this.getX() + getWidth()/2 - (this.overlay.width/2));
			this.overlay.setY(this.getY() + getHeight()/2 - (this.overlay.height/2));
			
			this.overlay.setScaleX(0.1F);
			this.overlay.setScaleY(0.1F);
			// scaleXBy adds to the current 0.1, so the animation ends at a scale of 1.1.
			this.overlay.animate().scaleXBy(1).scaleYBy(1).start();
		}
		
		void burstNoteParticles() {
			if(!this.enabled) return;
			
			if (noteSprites.size() > 0) {

				// A random sprite out of the three becomes the particle image. These drawables are
				// also drawn faintly in onDraw, and their alpha is set back to 255 before one is
				// used for the burst.
				int spriteIndex = GameActivity.random.nextInt(noteSprites.size());

				(((VectorDrawableCompat) ((DrawableItem) noteSprites
						.get(spriteIndex)).content)).setAlpha(255);

				// Scale relative to a 1280 px width: 1.0 at 1280 and 0.5 at 640. The particle
				// velocity and size ranges are multiplied by it.
				float scale = GameActivity.gameResources.screenWidth / 1280f;

				if (this.activity != null) {
					new ParticleBurst(activity, 7,
							(VectorDrawableCompat) ((DrawableItem) noteSprites
									.get(spriteIndex)).content,
									500).setVelocityRange(scale * -0.08f, scale * 0.08f,
									scale * -0.08f, scale * 0.08f).setRotationRange(0,
									360).setRotationSpeed(120f)
									.addEffect(new AlphaFade(0xff, 120, 0, 600))
									.addEffect(
											new ScaleFade(scale * 0.01f, scale * 0.15f,
													0, 500)).burstFrom(
													this, 7);
				}
			}
		}
		
		
		/**
		 * Handles three cases by hit test. A free key that is hit takes the pointer, plays, and
		 * drops to half alpha. A held key hit by a different index just takes that index without
		 * replaying. A miss frees the key and restores full alpha. Example: a finger sliding from
		 * key 2 to key 3 with the same index frees key 2 and plays key 3.
		 */
		void updatePointer(int actionIndex, int x, int y) {
			if(!this.enabled) return;
			
			Boolean hitTest= getBound().contains(x, y);
			
			// if pointer is not already taken by other key
			if(this.pointerIndex == -1 && hitTest){
				this.pointerIndex= actionIndex;
				this.pressKey();
				this.setAlpha(0.5F);
			}
			if(this.pointerIndex > -1 && this.pointerIndex != actionIndex && hitTest){
				this.pointerIndex= actionIndex;
			}
			if(!hitTest){
				this.pointerIndex=-1;
				this.setAlpha(1.0F);
			}
		}
		
		/**
		 * show note and trigger item particle animation
		 */
		void pressKey() {
			
			if(!this.enabled) return;
			
			this.burstNoteParticles();
			
			if(GameActivity.soundPlayer != null){
				// When a sound player exists, the key's noteIndex (1 to 8) is posted to the
				// activity with 0 as the second argument.
				BabyXylophoneView.this.activity.postMessage(this.noteIndex, 0);
			} 
			
			// Only the key carrying guidedSongIndex advances the song. guidedSongIndex is cleared
			// and the key dimmed before scheduling, so a second press cannot advance twice.
			if(this.guidedSongIndex > -1){
				this.pointerIndex= -1;
				this.removeOverlay();
				this.dim();
				int index= this.guidedSongIndex;
				this.guidedSongIndex= -1;
				scheduleNextNote(index);
			}
		}
	}
	
	/**
	 * Puppy mascot
	 */
	private class PuppyView extends _AppCompatImageView implements OnClickListener {

		public PuppyView(Context context) {
			// Starts the idle animation, then sizes the view to 25% of the screen height and 20%
			// of the width before fitToDrawable.
			super(context);
			setClipChildren(false);
			playIdleAnimation();
			this.height= (int)(GameActivity.gameResources.screenHeight*0.25);
			this.width= (int)(GameActivity.gameResources.screenWidth*0.2);
			fitToDrawable();
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Each click loads a fresh bark drawable, registers a callback on it and starts it. On
			// start, message 9 is posted when a sound player exists; on end, the idle animation is
			// restored.
			this.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable(R.drawable.puppy_1_animated_bark));
		    
			final AnimatedVectorDrawableCompat barkAnimation= (AnimatedVectorDrawableCompat)this.getDrawable();
		    Animatable2Compat.AnimationCallback callback= new Animatable2Compat.AnimationCallback() {
		        @Override
		        public void onAnimationEnd(Drawable drawable) {
		        	playIdleAnimation();
		        }
		        @Override
		        public void onAnimationStart(Drawable drawable) {
		    		if(GameActivity.soundPlayer != null) {
		    			BabyXylophoneView.this.activity.postMessage(9, 0);
		    		}
		        }
		    };
		    
		    barkAnimation.registerAnimationCallback(callback);
		    barkAnimation.start();
		}
		
		void playIdleAnimation(){
			// The loaded drawable must be an AnimatedVectorDrawableCompat; the cast below throws
			// otherwise.
			this.setImageDrawable(GameActivity.gameResources.loadAnimatedDrawable(R.drawable.puppy_1_animated_infinity));
		    
			((AnimatedVectorDrawableCompat)this.getDrawable()).start();
		}
		
		@Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
        }
	}
}
