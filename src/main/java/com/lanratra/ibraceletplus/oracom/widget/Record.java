package com.lanratra.ibraceletplus.oracom.widget;

public class Record {
	/**
	 * Maps a value to a level by how close it lies to either end
	 * of the range 0..frequencyMax (lowest and highest quarter).
	 */
	public int getDegrees(float value,float frequencyMax)
	{
		// The start value is always replaced by one of the branches below.
		int degrees = 0;
		degrees = 2;
		float min = frequencyMax / 4f;
		float max = 3f*frequencyMax / 4f;
		// Example: frequencyMax 400 gives min 100 and max 300. A value of 5 gives 10, 95 gives 2
		// and 395 gives 10. A value from 100 to 310 reaches the final else and also gives 2.
		if(value<min/10)
		{
			degrees = 10;
		}else if(value<min/5)
		{
			degrees = 9;
		}else if(value<3*min/10)
		{
			degrees = 8;
		}else if(value<2*min/5)
		{
			degrees = 7;
		}else if(value<5*min/10)
		{
			degrees = 6;
		}else if(value<3*min/5)
		{
			degrees = 5;
		}else if(value<7*min/10)
		{
			degrees = 4;
		}else if(value<4*min/5)
		{
			degrees = 3;
		}else if(value<9*min/10)
		{
			degrees = 2;
		}else if(value<min)
		{
			degrees = 2;
		}else if(value-max > 9 * min / 10)
		{
			degrees = 10;
		}else if(value-max > 4 * min / 5)
		{
			degrees = 9;
		}else if(value-max > 7 * min / 10)
		{
			degrees = 8;
		}else if(value-max > 3 * min / 5)
		{
			degrees = 7;
		}else if(value-max > 5 * min / 10)
		{
			degrees = 6;
		}else if(value-max > 2 * min / 5)
		{
			degrees = 5;
		}else if(value-max > 3 * min / 10)
		{
			degrees = 4;
		}else if(value-max > min / 5)
		{
			degrees = 3;
		}else if(value-max > min / 10)
		{
			degrees = 2;
		}else{
			degrees = 2;
		}
		
		return degrees;
		
	}
}
