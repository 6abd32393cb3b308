/*
 * Groups drawable resource ids into static arrays so that frames and icons can be picked by index;
 * an entry's position in its array is its index.
 */
package com.alrotra.slimehunter;

public class SpriteIds
{
	/**
	 * Forty frames in blank-line groups of four; index i holds frame i+1, so index 0 is frame 01
	 * and index 39 is frame 40.
	 */
	static final int [] slimeFrameIds =
	{
		R.drawable.ballish_light_01,
		R.drawable.ballish_light_02,
		R.drawable.ballish_light_03,
		R.drawable.ballish_light_04,
		
		R.drawable.ballish_light_05,
		R.drawable.ballish_light_06,
		R.drawable.ballish_light_07,		
		R.drawable.ballish_light_08,
		
		R.drawable.ballish_light_09,
		R.drawable.ballish_light_10,
		R.drawable.ballish_light_11,
		R.drawable.ballish_light_12,
		
		R.drawable.ballish_light_13,
		R.drawable.ballish_light_14,
		R.drawable.ballish_light_15,
		R.drawable.ballish_light_16,
		
		R.drawable.ballish_light_17,
		R.drawable.ballish_light_18,
		R.drawable.ballish_light_19,
		R.drawable.ballish_light_20,
		
		R.drawable.ballish_light_21,
		R.drawable.ballish_light_22,
		R.drawable.ballish_light_23,
		R.drawable.ballish_light_24,

		R.drawable.ballish_light_25,
		R.drawable.ballish_light_26,
		R.drawable.ballish_light_27,
		R.drawable.ballish_light_28,

		R.drawable.ballish_light_29,
		R.drawable.ballish_light_30,
		R.drawable.ballish_light_31,
		R.drawable.ballish_light_32,
		
		R.drawable.ballish_light_33,
		R.drawable.ballish_light_34,
		R.drawable.ballish_light_35,
		R.drawable.ballish_light_36,
		
		R.drawable.ballish_light_37,
		R.drawable.ballish_light_38,
		R.drawable.ballish_light_39,
		R.drawable.ballish_light_40,
	};
	
	/**
	 * Ten frames; index 0 is frame 01 and index 9 is frame 10.
	 */
	static final int [] monsterFrameIds =
	{
		R.drawable.jump_ghost_01,
		R.drawable.jump_ghost_02,
		R.drawable.jump_ghost_03,
		R.drawable.jump_ghost_04,
		R.drawable.jump_ghost_05,
		R.drawable.jump_ghost_06,
		R.drawable.jump_ghost_07,
		R.drawable.jump_ghost_08,
		R.drawable.jump_ghost_09,
		R.drawable.jump_ghost_10,
	};
	
	/**
	 * Four entries in fixed order: left arrow at 0, play at 1, rocket at 2 and right arrow at 3.
	 */
	static final int [] buttonIds =
	{		
		R.drawable.arrow_left,
		R.drawable.play,
		R.drawable.rocket,
		R.drawable.arrow_right
	};

	/**
	 * A single entry, so 0 is the only valid index.
	 */
	static final int [] iconIds =
	{
		R.drawable.pause
	};
	
	/**
	 * Also a single entry, so only index 0 exists.
	 */
	static final int [] soundIconIds =
	{
		R.drawable.current_sound_icon
	};
}
