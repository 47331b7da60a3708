package in.co.lanrano.fileaway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Help screen opened from the add dialog. It shows the same help as the camera's help dialog;
 * the close button ends it.
 */
public class FaHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_help_dialog);
		// There is no choice to remember here.
		findViewById(R.id.chk_remember_my_choice).setVisibility(View.GONE);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
