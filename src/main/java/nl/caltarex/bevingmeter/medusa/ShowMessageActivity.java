/*
 * Opens an alert holding the intent's show_message extra as soon as the activity is created, and
 * finishes when OK is pressed, so the activity lasts only as long as the dialog.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import nl.caltarex.bevingmeter.R;

/**
 * Shows the message from the backend that GCMReceiver's notification carries.
 */
public class ShowMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_from_hq);
		builder.setMessage(getIntent().getStringExtra("show_message"));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Back or an outside tap cannot dismiss the dialog and leave this activity empty on
		// screen; only OK ends it.
		builder.setCancelable(false);
		builder.show();
	}
}
