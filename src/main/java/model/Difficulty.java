/*
 * Only EASY exists, a 3 x 3 grid, so PuzzleBoard.build makes nine pieces from it.
 */
package model;

/**
 * How many columns and rows a jigsaw picture is cut into.
 */
public enum Difficulty {
	EASY(3, 3);

	public final int columns;
	public final int rows;

	Difficulty(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}
}
