package in.co.lanrano.fileaway;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The home screen's first tab while faItems has no rows: says how to add the first card.
 */
public class FaBlankActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView emptyText = new TextView(this);
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setText(R.string.no_cards_yet);
		setContentView(emptyText);
	}
}
