package belnoren.metorremotedisplay;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * 
 *     Result handling of a started activity, for the activity that started it
 */
public abstract class ActivityResultHandler<T extends BaseActivity> implements ActivityResultCallback<ActivityResult>
{
	/**
	 * The activity that started the request, which subclasses report the result to.
	 */
	protected final T owner;
	
	public ActivityResultHandler (T owner)
	{
		this.owner = owner;
	}// ctor
}// ActivityResultHandler
