/*
 * Shows the stored grade-alert volume (0 to 3) as one of four radio buttons and stores the user's
 * pick. onCreate checks the matching button with ready false, and onRadioButtonClicked saves,
 * updates the Beeper and closes only after ready is set.
 */
package belnoren.metorremotedisplay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import remote.device.AppSettings;
import remote.device.Beeper;

/**
 * 
 *     A simple dialog to set the audio volume of grade alerts
 */
public class AudioVolumeActivity extends Activity 
{
	private AppSettings settings;
	private boolean ready;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		ready = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_volume);
		
		settings = AppSettings.getInstance();
		RadioGroup group = findViewById(R.id.radiogroup1);
		
		// A volume outside 0 to 3 is logged and leaves no button checked.
		switch (settings.audioVolume)
		{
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

		default:
			Log.e("AudioVolumeActivity", "Unknown Audio Volume");
		}
		ready = true;
	}// onCreate
	
	
	public void onRadioButtonClicked (View view)
	{
		int buttonId = view.getId();
		boolean doClose = false;
		
		// radioButton1 to radioButton4 map to volume 0 to 3; for example, radioButton2 stores 1.
		if (buttonId == R.id.radioButton1)
		{
			settings.audioVolume = 0;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton2)
		{
			settings.audioVolume = 1;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton3)
		{
			settings.audioVolume = 2;
			doClose = true;
		}
		else if (buttonId == R.id.radioButton4)
		{
			settings.audioVolume = 3;
			doClose = true;
		}
		else
		{
			Log.w("AudioVolumeActivity", "Unknown Ressource ID");
		}
		
		// An unrecognised button or a click before onCreate completes leaves the settings unsaved
		// and the activity open.
		if(doClose && ready )
		{
			settings.save(this);
			
			// The running tone takes the new volume only after it has been saved.
			Beeper.getInstance().applyVolume();
			finish();
		}
	}// onRadioButtonClicked
}// Activity
