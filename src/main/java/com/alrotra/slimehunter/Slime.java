package com.alrotra.slimehunter;

public class Slime
{
	float x, y;
	float speed = 0f;
	
	double timer;
	
	/**
	 * A new slime has zero hits and stays inactive until active is set.
	 */
	int hits = 0;
	int frame;
	boolean active;
}
