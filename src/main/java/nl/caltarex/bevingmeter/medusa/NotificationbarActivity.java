/*
 * Extends MainActivity and shows a three-button dialog each time it resumes: stop the session,
 * bring MainActivity to the front, or go back. Each button dismisses the dialog and finishes this
 * activity. The stop button also moves the start time forward and posts message 4 to the
 * application's registrationHandler. The button listeners use the fields set in onCreate, so those
 * fields must be set before onResume shows the dialog.
 */
package nl.caltarex.bevingmeter.medusa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import nl.caltarex.bevingmeter.MainActivity;
import nl.caltarex.bevingmeter.R;

public class NotificationbarActivity extends MainActivity {
	Activity activity;
	Context context;
	ShakerApplication shakerApplication;
	AlertDialog dialog;

	private AlertDialog alertDialog() {		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		dialogBuilder.setTitle(R.string.stop_or_look);
		dialogBuilder.setMessage(R.string.stop_or_look_message);

		// Stop the session.
	    dialogBuilder.setPositiveButton(R.string.stop, 
				new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(
				    		DialogInterface dialog, int whichButton) {

						// The start time becomes now plus the inactivity time. For example, with
						// an inactivity time of 60000 ms, the stored start time lies one minute
						// ahead of the current clock.
						long peekTimeSinceUse = 
								RegistrationUtils
									.getInactivityTime(context);
						
						RegistrationUtils.setStartTime(context, 
								System.currentTimeMillis() + peekTimeSinceUse);
				    	
						// Send msg to handle stop
						shakerApplication.registrationHandler.obtainMessage(
								4, 0, 0).sendToTarget();
				    	
				    	alertDialog().dismiss();
				    	finish();
				    }
				});
	    
	    // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a new one.
	    // NO_ANIMATION and overridePendingTransition(0, 0) drop the transition animations.
	    dialogBuilder.setNeutralButton(R.string.show_dial, 
			    new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {
			        startActivity(new Intent(context, MainActivity.class)
			   		 .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			   		 .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			        activity.overridePendingTransition(0, 0);
				    alertDialog().dismiss();
			        finish();
			    }
			});

	    // Do nothing.
		dialogBuilder.setNegativeButton(R.string.back, 
			    new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick (DialogInterface dialog, int whichButton) {
			    	
			    	alertDialog().dismiss();
			        finish();
			    }
			});
		
		// Not cancelable, so the back key and touches outside the dialog leave it open, and the
		// user must pick one of the three buttons.
		dialogBuilder.setCancelable(false);
		
		return dialogBuilder.create();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shakerApplication = (ShakerApplication) getApplication();
        activity = this;
        context = getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One dialog: a resume after a pause shows the same one again.
		if (dialog == null) {
			dialog = alertDialog();
		}
		dialog.show();
	}
	


}
