package com.alrotra.slimehunter;

public class RankEntry implements Comparable<RankEntry>
{
	int order;
	int tile;
	float left;
	float top;
	
	public RankEntry(int order, float left, float top, int tile)
	{
		this.order = order;
		this.left = left;
		this.top = top;
		this.tile = tile;
	}
	
	@Override
	public int compareTo(RankEntry rankEntry)
	{
		// Orders by top alone, ascending; equal tops compare as 0 whatever the order or tile.
		if(top > rankEntry.top)
			return 1;
		if(top < rankEntry.top)
			return -1;
		return 0;
	}
}
