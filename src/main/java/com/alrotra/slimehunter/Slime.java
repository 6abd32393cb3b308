package com.alrotra.slimehunter;

public class Slime
{
	float x, y;
	float speed = 0f;
	
	double heading;
	
	/**
	 * A new slime has target 0 and is in use until free is set.
	 */
	int target = 0;
	int type;
	boolean free;
}
