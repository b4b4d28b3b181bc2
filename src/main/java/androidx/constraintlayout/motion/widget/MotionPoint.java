package androidx.constraintlayout.motion.widget;

import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashMap;

import androidx.constraintlayout.core.motion.utils.Easing;
import androidx.constraintlayout.widget.ConstraintAttribute;

/**
 * 
 *     Position and size of a view at one point of a motion, together with its custom values
 */
class MotionPoint implements Comparable<MotionPoint>
{
	//-------------------------------------------------------------------------------
	// Constants
	//-------------------------------------------------------------------------------	
	static String names[] =
		{"position","x","y","width","height","pathRotate"};
		
	//-------------------------------------------------------------------------------
	// Variables
	//-------------------------------------------------------------------------------	
	float time;
	int mDrawPath = 0;
	float position;
	float x;
	float y;
	float width;
	float height;
	float mPathRotate = Float.NaN;
	float mProgress = Float.NaN;
	
	int mPathMotionArc = Key.UNSET;
	int mAnimateRelativeTo = Key.UNSET;
	float mRelativeAngle = Float.NaN;
	Easing mKeyFrameEasing;
	MotionController mRelativeToController = null;
	/**
	 * A LinkedHashMap keeps the attributes in the order they were put in.
	 */
	LinkedHashMap<String, ConstraintAttribute> attributes =
			new LinkedHashMap<String, ConstraintAttribute>();
	int mMode = 0;
	
	/**
	 * Room for indices 0 to 17; setView swaps both arrays for longer ones when an index doesn't
	 * fit.
	 */
	double[] mTempValue = new double[18];
	double[] mTempDelta = new double[18];
	
	public MotionPoint()
	{
		//Nothing to do	
	}
	
	//-------------------------------------------------------------------------------
	// Routine
	//-------------------------------------------------------------------------------	
	@Override
	public int compareTo(MotionPoint otherPoint)
	{
		// Points are ordered by position alone, so two points with equal position compare as equal
		// even when their other values differ.
		return Float.compare(position, otherPoint.position);
	}
	
	/**
	 * Returns the view's center in pos and the center's velocity in tempInfo. toInts holds
	 * attribute indices into names (1 x, 2 y, 3 width, 4 height), and toFloats and velocities must
	 * be at least as long as toInts. Any other index is ignored.
	 */
	void getCenter(double progress,int[] toInts,double[] toFloats,float[] pos, double[] velocities, float[] tempInfo)
	{		
		float timeX = this.x;
		float timeY = this.y;		
		float timeWidth = this.width;						
		float timeHeight = this.height;
		// Velocities stay 0 for attributes absent from toInts, so a fixed size adds nothing to the
		// center's motion.
		float timeVX = 0;		
	    float timeVW = 0;
	    float timeVY = 0;
	    float timeVH = 0;		
		
		for (int index = 0; index < toInts.length; index++) 
		{
		      float value= (float)toFloats[index];
		      float velocity= (float)velocities[index];
		      switch (toInts[index]) 
		      {
		        case 1:
		        	timeX = value;
		        	timeVX = velocity;
		          break;
		          
		        case 2:
		        	timeY = value;
		        	timeVY = velocity;
		          break;		     	         
		          
		        case 3:
		        	timeWidth = value;
		        	timeVW = velocity;
		          break;
		          
		        case 4:
		        	timeHeight = value;
		        	timeVH = velocity;
		          break;
		      } // switch
		}// for
		
	    // The center moves with the edge velocity plus half the size velocity. For example, a vx
	    // of 10 and a vw of 4 give 12.
	    float timeDX = timeVX + timeVW / 2;
	    float timeDY = timeVY + timeVH / 2;			
		
	    if(this.mRelativeToController!=null)
	    {
	    	// x and y are relative to a path: x is the radius, y the angle
	    	float[] newPos  = new float[2];
	    	float[] newTimeInfo = new float[2];
	    	// newPos receives the other controller's center and newTimeInfo its velocity.
	    	this.mRelativeToController.getCenter(progress, newPos, newTimeInfo);
			float x0 = newPos[0];
			float y0 = newPos[1];
			float vx0 = newTimeInfo[0];
			float vy0 = newTimeInfo[1];
			// radius and angle keep the interpolated x and y, because timeX and timeY are replaced
			// below.
			double radius = timeX;
			double angle = timeY;
			// Math.sin and Math.cos take radians, so y holds the angle in radians. Half the size
			// is subtracted so that the view's center, not its corner, lands on the path offset.
			timeX=(float)(x0 + Math.sin(angle)*radius-timeWidth/2);
			timeY=(float)(y0 - radius*Math.cos(angle)-timeHeight/2);
			timeDY = (float)(vy0 - timeVX*Math.cos(angle)+radius*Math.sin(angle)*timeVY);
			timeDX = (float)(vx0 + Math.sin(angle)*timeVX+Math.cos(angle)*radius*timeVY);
	    }
		
	    // Adding half the size turns the top-left corner into the center. For example, x 10 and
	    // width 20 give 20.
	    pos[0] = timeX + timeWidth / 2;
	    pos[1] = timeY + timeHeight / 2;
	    // pos and tempInfo must each hold at least two values.
	    tempInfo[0] = timeDX;
	    tempInfo[1] = timeDY;		
	}
	
	/**
	 * Applies the interpolated values to v. Indices missing from intData keep this point's own
	 * values.
	 */
	void setView(float progress, View v, int[] intData, double[] floatData, double[] velocities,double[] floatReference,boolean skipPostLayout) 
	{
		// These are the results for every index that intData leaves out.
		float timeX = this.x;
		float timeY = this.y;		
		float timeWidth = this.width;						
		float timeHeight = this.height;		
		// NaN means no rotation was asked for, and then setRotation is never called.
		float timeRotation = Float.NaN;		
		
		if(intData.length!=0)
		{
			// This assumes intData is sorted ascending, so its last entry is the largest index.
			// mTempValue and mTempDelta are grown together so that both can hold it.
			final int intLength=intData[intData.length-1];
			// An index equal to the length doesn't fit either. For example, a last index of 18
			// with length 18 gives new arrays of length 19.
			if(this.mTempValue.length<=intLength)
			{
				this.mTempValue=new double[intLength+1];
				this.mTempDelta=new double[intLength+1];
			}
		}
		// NaN in mTempValue marks an attribute that was not interpolated in this call.
		Arrays.fill(this.mTempValue, Double.NaN);
		for(int i=0;i<intData.length;i++)
		{
			// Every entry of intData must be below mTempValue.length, and floatData and velocities
			// must be at least as long as intData.
			this.mTempValue[intData[i]]=floatData[i];
			this.mTempDelta[intData[i]]=velocities[i];			
		}
		
		float timeVX = 0;
		float timeVY = 0;
		float timeVW = 0;
		float timeVH = 0;
		
		for(int i=0;i<this.mTempValue.length;i++)
		{
			// When floatReference is given, it is read up to mTempValue.length and must be that long. Its
			// value is added to the interpolated one, or used alone when that one is unset.
			if(!Double.isNaN(this.mTempValue[i])||floatReference!=null&&floatReference[i]!=0)
			{
				// A null floatReference counts as 0.
				double value=floatReference!=null?floatReference[i]:0;
				if(!Double.isNaN(this.mTempValue[i]))
					value=this.mTempValue[i]+value;
				final float position=(float)value;
				final float velocity=(float)this.mTempDelta[i];
				switch(i)
				{
					case 1:
						timeVX=velocity;
						timeX=position;
						break;
					case 2:
						timeVY=velocity;
						timeY=position;
						break;
					case 3:
						timeVW=velocity;
						timeWidth=position;
						break;
					case 4:
						timeVH=velocity;
						timeHeight=position;
						break;
					// Index 5 is pathRotate in names.
					case 5:
						timeRotation=position;
						break;
				}				
			}
		}
				
		if(this.mRelativeToController!=null)
		{			
			// x and y are relative to a path: x is the radius, y the angle
			float[] newPos  = new float[2];
			float[] newTimeInfo = new float[2];
			this.mRelativeToController.getCenter(progress, newPos, newTimeInfo);
			float x0 = newPos[0];
			float y0 = newPos[1];
			float vx0 = newTimeInfo[0];
			float vy0 = newTimeInfo[1];
			double radius = timeX;
			double angle = timeY;
			timeX=(float)(x0 + Math.sin(angle)*radius-timeWidth/2);
			timeY=(float)(y0 - Math.cos(angle)*radius-timeHeight/2);
			float dx=(float)(vx0 + Math.sin(angle)*timeVX+Math.cos(angle)*radius*timeVY);
			float dy=(float)(vy0 - timeVX*Math.cos(angle)+radius*Math.sin(angle)*timeVY);	
			// Velocities are written back only when the caller passes room for two values.
			if(velocities.length>=2)
			{
				velocities[0]=dx;
				velocities[1]=dy;
			}			
			
			if(!Float.isNaN(timeRotation))
			{
				// The rotation is the requested angle plus the direction of travel in degrees.
				v.setRotation((float)(timeRotation + Math.toDegrees(Math.atan2(dy, dx))));
			}
			
		}
		else
		{
			if(!Float.isNaN(timeRotation))
				v.setRotation((float)(timeRotation + Math.toDegrees(Math.atan2(timeVY + timeVH / 2, timeVX + (timeVW / 2)))));
		}
		
		// A FloatLayout takes float bounds. Other views are snapped to whole pixels.
		if(v instanceof FloatLayout)
		{
			((FloatLayout)v).layout(timeX,timeY,timeWidth+timeX,timeY+timeHeight);
		}
		else
		{
			// Adding 0.5 before the int cast rounds non-negative values. For example, x 10.6 with
			// width 20.3 gives left 11 and right 31, so the width becomes 20. Negative values are
			// truncated toward zero instead.
			final int left=(int)(timeX+0.5f);
			final int top=(int)(timeY+0.5f);
			final int right=(int)(timeX+0.5f+timeWidth);
			final int bottom=(int)(timeY+0.5f+timeHeight);
			
			final int widthTime=right-left;
			final int heightTime=bottom-top;
			
			// The view is measured again only when a rounded size changed or skipPostLayout is
			// set. Otherwise it keeps its last measurement.
			final boolean widthsDiffer=widthTime!=v.getMeasuredWidth();
			final boolean heightsDiffer=heightTime!=v.getMeasuredHeight();
			
			// if the sizes differ then measure
			if((widthsDiffer||heightsDiffer)||skipPostLayout)
				v.measure(View.MeasureSpec.makeMeasureSpec(widthTime, View.MeasureSpec.EXACTLY),
			              View.MeasureSpec.makeMeasureSpec(heightTime, View.MeasureSpec.EXACTLY));

			// Layout always runs, even when nothing was measured.
			v.layout(left, top, right, bottom);	
		}
	}
}
