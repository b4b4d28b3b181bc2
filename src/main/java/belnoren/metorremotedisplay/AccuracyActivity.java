/*
 * Shows the stored deadband as one of seven radio buttons and writes the user's choice back to the
 * shared AppSettings instance. onCreate checks the button that matches settings.deadband while
 * ready is false, then sets ready; onRadioButtonClicked maps the clicked button to a value and
 * saves and closes only once ready is true.
 */
package belnoren.metorremotedisplay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import remote.device.AppSettings;

public class AccuracyActivity extends Activity 
{
	private AppSettings settings;
	private boolean ready;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		ready = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accuracy);
		
		settings = AppSettings.getInstance();
		RadioGroup group = findViewById(R.id.radiogroup1);
		
		// Deadband values 0 to 6 each select one button; any other value is logged and leaves no
		// button checked.
		switch (settings.deadband)
		{
		default:
			Log.e("AccuracyActivity", "Invalid Deadband detected");
			break;
			
		case 0:
			group.check(R.id.radioButton1);
			break;

		case 1:
			group.check(R.id.radioButton2);
			break;

		case 2:
			group.check(R.id.radioButton3);
			break;
			
		case 3:
			group.check(R.id.radioButton4);
			break;
			
		case 4:
			group.check(R.id.radioButton5);
			break;
			
		case 5:
			group.check(R.id.radioButton6);
			break;
			
		case 6:
			group.check(R.id.radioButton7);
			break;
		}
		ready = true;
	}// onCreate
	
	
	/**
	 * Buttons 1 to 7 map to deadband 0 to 6; for example, radioButton3 stores 2.
	 */
	public void onRadioButtonClicked (View view)
	{
		int buttonId = view.getId();
		boolean doClose = false;
		
		if (buttonId == R.id.radioButton1)
		{
			settings.deadband = 0;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton2)
		{
			settings.deadband = 1;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton3)
		{
			settings.deadband = 2;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton4)
		{
			settings.deadband = 3;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton5)
		{
			settings.deadband = 4;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton6)
		{
			settings.deadband = 5;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton7)
		{
			settings.deadband = 6;
			doClose = true;
		}
		else
		{
			// An unknown id leaves deadband unchanged and doClose false, so nothing is saved and
			// the activity stays open.
			Log.w("AccuracyActivity", "Unknown Ressource ID");
		}
		
		// Both a known button and a finished onCreate are required before the value is persisted
		// and the dialog closes.
		if(doClose && ready )
		{
			settings.save(this);
			finish();
		}
	}// onRadioButtonClicked
}// Activity
