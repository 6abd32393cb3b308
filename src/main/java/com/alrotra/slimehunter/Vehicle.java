/*
 * Mutable position, speed, angle, hit points, direction, frame, state and time.
 */
package com.alrotra.slimehunter;

public class Vehicle
{
	float x, y;
	float speed, angle = 0f;
	int hitPoints = 0;
	int direction = 1;
	int frame = 1;
	int state = 0;
	
	double time = 0.0;
}
