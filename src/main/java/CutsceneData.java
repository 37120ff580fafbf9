// cutscene scripts and actor animations played by GameCanvas on screen 18

final class CutsceneData {

	// scripts[id - 1]: entries "time (100 ms units), slot, op, arguments", ended by "time, -1, 6".
	// Ops: 0 spawn (sprite, animation), 1 animation, 2 place (x, y), 3 move to (x, y, frames),
	// 4 move by (x, y, frames), 5 remove, 7 eyes frame, 8 sprite and animation,
	// 9 spawn tied to a parent (sprite, animation, parent slot, x, y offset)
	static final short[][] scripts = {
		// 1: an enemy chases the player across; then it flees from a giant player, a second
		// enemy in tow, and the player walks back
		{ 0, 0, 0, 21, 0,
			0, 0, 2, 250, 120,
			0, 0, 3, -30, 120, 45,
			0, 1, 0, 27, 1,
			0, 1, 7, 3,
			0, 1, 2, 290, 120,
			0, 1, 3, -30, 120, 50,
			48, 1, 8, 39, 2,
			48, 1, 7, -1,
			48, 1, 3, 260, 120, 60,
			50, 2, 9, 30, 1, 1, -24, 0,
			52, 0, 8, 25, 3,
			52, 0, 2, -70, 134,
			52, 0, 4, 300, 0, 60,
			100, 1, 5,
			100, 2, 5,
			102, 0, 8, 21, 4,
			102, 0, 2, -20, 120,
			102, 0, 3, 112, 120, 20,
			126, 0, 1, 3,
			130, -1, 6 }
	};

	// pairs "frame, frames shown"; "-2, entry" loops, "-1, 0" stops
	static final int[][] animations = {
		{ 9, 1, 10, 1, 11, 1, 10, 1, -2, 0 }, // 0 player walking left
		{ 0, 2, 1, 2, -2, 0 }, // 1 enemy
		{ 0, 2, 1, 2, 2, 2, 3, 2, -2, 0 }, // 2 frightened enemy
		{ 0, 1, -1, 0 }, // 3 one frame, held
		{ 3, 1, 4, 1, 5, 1, 4, 1, -2, 0 } // 4 player walking right
	};
} // end class CutsceneData
