package com.alrotra.slimehunter;

public class Monster
{
	float x, y;
	int value;
	int timer = 0;
	float velocityX;
	float velocityY;
	/**
	 * Static, so one popup cursor is shared by all monsters.
	 */
	static int nextPopup;
	boolean critical;

}
