package com.alrotra.slimehunter;

public class Monster
{
	float x, y;
	int type;
	int state = 0;
	float velocityX;
	float velocityY;
	/**
	 * Static, so one count is shared by all monsters.
	 */
	static int monsterCount;
	boolean onGround;

}
