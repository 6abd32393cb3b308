/*
 * Plain mutable fields for one moving entity: position, speed, heading, timers, hit points and ten
 * Monster popup slots, all null at first.
 */
package com.alrotra.slimehunter;

public class GameState
{
	float x, y;
	Monster popups [] = new Monster [10];
	int turnTimerX = 0;
	boolean dead;
	
	int turnTimerY = 0;
	boolean movingUp = true;
	boolean movingLeft = true;
	
	float speedX, speedY;
	int moveMode = 0;
	int deathTimer = 0;
	int combo = 0;
	int hp;
	
	double heading;
	
	float animFrame = 0f;
	float maxHp;
}
