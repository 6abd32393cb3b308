package com.alrotra.slimehunter;

public class RankEntry implements Comparable<RankEntry>
{
	int rank;
	int kills;
	float weight;
	float score;
	
	public RankEntry(int rank, float weight, float score, int kills)
	{
		this.rank = rank;
		this.weight = weight;
		this.score = score;
		this.kills = kills;
	}
	
	@Override
	public int compareTo(RankEntry rankEntry)
	{
		// Orders by score alone, ascending; equal scores compare as 0 whatever the rank or kills.
		if(score > rankEntry.score)
			return 1;
		if(score < rankEntry.score)
			return -1;
		return 0;
	}
}
