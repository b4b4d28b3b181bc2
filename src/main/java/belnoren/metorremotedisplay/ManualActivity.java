package belnoren.metorremotedisplay;

import android.app.Activity;
import android.os.Bundle;

/**
 * 
 *     Help screen: what each menu item does
 */
public class ManualActivity extends Activity 
{
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Shows the layout only. This screen has no behaviour of its own.
		setContentView(R.layout.activity_manual);
	}// onCreate
}// Activity
