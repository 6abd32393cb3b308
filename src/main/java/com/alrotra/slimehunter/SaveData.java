/*
 * Progress record stored through FileStorage's Java serialization; a new one has four level
 * entries of 1, zero coins and the other counters at 1.
 */
package com.alrotra.slimehunter;

import java.io.Serializable;

public class SaveData implements Serializable
{
	int [] unlockedLevels = new int [4];
	int coins = 0;
	int gems = 1;
	int highScore = 1;
	int lives = 1;
	int stage = 1;
	int saveVersion = 1;
	
	public SaveData()
	{
		for(int i = 0; i < unlockedLevels.length; i++)
			unlockedLevels[i] = 1;
	}
}
