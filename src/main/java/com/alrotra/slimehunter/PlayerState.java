/*
 * Mutable fields for position, animation, combo, lives, angles and invulnerability.
 */
package com.alrotra.slimehunter;

public class PlayerState
{
	float x, y;
	float animFrame = 0f;
	
	int combo = 0;
	int lives;
	
	double moveAngle;
	double aimAngle;
	
	boolean invulnerable;
}
