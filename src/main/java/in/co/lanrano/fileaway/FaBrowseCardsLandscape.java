package in.co.lanrano.fileaway;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.ThumbnailTask;

import java.util.ArrayList;

/**
 * Landscape card viewer that the home screen opens when the phone turns on the FaBrowseCards tab.
 * It starts at the card whose id came as "ItemId" in the list "kCurrentItemList", and
 * LandscapeFlingListener moves through the list with slide animations.
 */
public class FaBrowseCardsLandscape extends Activity implements OnTouchListener {
	private static FaBrowseCardsLandscape current;

	ArrayList itemList;
	int itemCount;
	int currentIndex = 0;
	ImageSwitcher imageSwitcher;
	private GestureDetector flingGestures;

	/**
	 * Tells that there are no cards and closes the viewer.
	 */
	static void showNoCards() {
		Toast.makeText(current.getApplicationContext(), "No cards to show.",
				Toast.LENGTH_SHORT).show();
		current.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		itemList = getIntent().getParcelableArrayListExtra("kCurrentItemList");
		itemCount = itemList.size();
		int itemId = getIntent().getIntExtra("ItemId", 0);
		for (int i = 0; i < itemCount; i++) {
			if (((FaItem) itemList.get(i)).id == itemId) {
				currentIndex = i;
			}
		}

		// The switcher holds two image views; updateScreen loads the next card into the hidden one
		// and shows it.
		imageSwitcher = new ImageSwitcher(this);
		imageSwitcher.setBackgroundColor(Color.BLACK);
		for (int i = 0; i < 2; i++) {
			ImageView cardView = new ImageView(this);
			cardView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageSwitcher.addView(cardView);
		}
		imageSwitcher.setOnTouchListener(this);
		setContentView(imageSwitcher);
		flingGestures = new GestureDetector(this, new LandscapeFlingListener(this));

		if (itemCount == 0) {
			showNoCards();
		} else {
			loadImage(((FaItem) itemList.get(currentIndex)).localPath,
					(ImageView) imageSwitcher.getCurrentView());
		}
	}

	/**
	 * Shows the card at currentIndex with the animations the fling listener set.
	 */
	void updateScreen() {
		loadImage(((FaItem) itemList.get(currentIndex)).localPath,
				(ImageView) imageSwitcher.getNextView());
		imageSwitcher.showNext();
	}

	private void loadImage(String path, ImageView view) {
		FaAppShadow app = FaAppShadow.getInstance();
		ThumbnailTask task = new ThumbnailTask(getResources(), view,
				app.screenHeight, app.screenWidth);
		view.setImageDrawable(new AsyncDrawable(getResources(),
				app.getLoadingBitmap(getResources()), task));
		task.execute(path);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		flingGestures.onTouchEvent(event);
		return true;
	}
}
