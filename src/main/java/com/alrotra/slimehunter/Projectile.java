/*
 * Mutable position, an age counter starting at zero, and an alive flag.
 */
package com.alrotra.slimehunter;

public class Projectile
{
	float x, y;
	int age = 0;
	boolean alive;
}
