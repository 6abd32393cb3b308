package com.alrotra.slimehunter;

public class GameState
{
	float playerX, playerY;
	/**
	 * Ten slots, each null until a Monster is stored there.
	 */
	Monster monsters [] = new Monster [10];
	int spawnTimer = 0;
	boolean paused;
	
	int score = 0;
	boolean musicOn = true;
	boolean soundOn = true;
	
	float cameraX, cameraY;
	int lives = 0;
	int kills = 0;
	int combo = 0;
	int level;
	
	double elapsedTime;
	
	float animFrame = 0f;
	float speed;
}
