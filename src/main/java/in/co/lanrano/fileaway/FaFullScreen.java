package in.co.lanrano.fileaway;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import in.co.lanrano.fileaway.core.AsyncDrawable;
import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.FaItem;
import in.co.lanrano.fileaway.core.ThumbnailTask;

/**
 * Shows the card passed under "faitem" over the whole screen. A tap or the back key closes it.
 */
public class FaFullScreen extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FaItem item = getIntent().getParcelableExtra("faitem");

		ImageView cardView = new ImageView(this);
		cardView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cardView.setBackgroundColor(Color.BLACK);
		cardView.setOnClickListener(this);
		setContentView(cardView);

		// The image is decoded at screen size on a ThumbnailTask, with the loading placeholder
		// until it is done.
		FaAppShadow app = FaAppShadow.getInstance();
		ThumbnailTask task = new ThumbnailTask(getResources(), cardView,
				app.screenWidth, app.screenHeight);
		cardView.setImageDrawable(new AsyncDrawable(getResources(),
				app.getLoadingBitmap(getResources()), task));
		task.execute(item.localPath);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
