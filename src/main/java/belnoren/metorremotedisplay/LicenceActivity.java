/*
 * Shows the licence and reports the user's answer to the caller as an activity result.
 */
package belnoren.metorremotedisplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import remote.device.AppSettings;

/**
 * 
 *     User's interaction on Licence dialog
 */
public class LicenceActivity extends Activity 
{
	/**
	 * OK stores and saves licenceAccepted and returns RESULT_OK; Cancel returns RESULT_CANCELED;
	 * any other id returns early without finishing.
	 */
	public void OnButtonClick (View view)
	{
		int button = view.getId();
		int result = RESULT_CANCELED;
		
		if (button == R.id.licence_button_ok)
		{
			AppSettings.getInstance().licenceAccepted = true;
			AppSettings.getInstance().save(this);
			result = RESULT_OK;
		}
		else if (button != R.id.licence_button_cancel)
		{
			return;
		}
		
		setResult(result);
		finish();
	}// OnButtonClick
	
	
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licence);
	}// onCreate
}// Activity
