// cutscene scripts and actor animations played by GameCanvas on screen 18

final class CutsceneData {

	// scripts[id - 1]: entries "time (100 ms units), slot, op, arguments", ended by "time, -1, 6"
	static final short[][] scripts = {};

	// pairs "frame, frames shown"; "-2, entry" loops, "-1, 0" stops
	static final int[][] animations = {};
} // end class CutsceneData
