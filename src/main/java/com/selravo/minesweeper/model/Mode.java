/*
 * Each game difficulty carries its board width (x), height (y), mine count and the string resource
 * id of its display name; from maps a display name back to its constant.
 */
package com.selravo.minesweeper.model;

import android.content.Context;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.util.Util;

public enum Mode {

	NOOB 			(10, 10, 8, R.string.noob),
	BEGINNER 		(10, 10, 15, R.string.beginner),
	INTERMEDIATE 	(16, 16, 40, R.string.intermediate),
	EXPERT 			(24, 24, 99, R.string.expert),
	CUSTOM			(10, 10, 8, R.string.custom);

	public int x, y, mines, id;

	private Mode(int x, int y, int mines, int id) {
		this.x = x;
		this.y = y;
		this.mines = mines;
		this.id = id;
	}

	/**
	 * A null name, or one matching no constant's string, returns Util.DEFAULT_MODE.
	 */
	public static Mode from(Context ctx, String mode) {
		Mode m = Util.DEFAULT_MODE;

		for (Mode md : values())
			if (mode != null && mode.equals(ctx.getString(md.id)))
				return md;
		return m;
	}
}
