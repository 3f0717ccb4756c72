/*
 * Holds pending achievement flags, one best time per difficulty and incremental achievement
 * counters, and keeps them in a one-line text file under the app's files directory. saveInFile
 * writes the line as the code, fourteen flags and four scores separated by ";", then "_" and
 * "key=value;" counter entries. loadFromFile merges that line into an existing object only when
 * its stored code equals the object's code, then deletes the file. The merge only adds to what is
 * in memory: flags are only switched on, and a score is only taken when none is set.
 */
package com.selravo.minesweeper.scores;

import android.content.Context;

import com.selravo.minesweeper.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccomplishmentsOutbox implements Serializable {

	public static final String DIR = "minesweeper";
	public static final String FILENAME = "accomplishments";

	public static final String KEY_PARAM = "outbox";

	/**
	 * SEPARATOR divides fields, MAP_SEPARATOR sets the counter entries apart from the fixed
	 * fields, and MAP_ASSOCIATION joins a counter's key to its value; String.split reads each as a
	 * regex, and none of them is a special character.
	 */
	public static final String MAP_ASSOCIATION = "=";
	public static final String MAP_SEPARATOR = "_";
	public static final String SEPARATOR = ";";

	/*
	 * Achievements
	 */
	public boolean noobAchievement = false;
	public boolean beginnerAchievement = false;
	public boolean intermediateAchievement = false;
	public boolean expertAchievement = false;
	public boolean slowAchievement = false;
	public boolean warriorAchievement = false;
	public boolean fastAchievement = false;
	public boolean cowboyAchievement = false;
	public boolean zorroAchievement = false;
	public boolean donateAchievement = false;
	public boolean aboutAchievement = false;
	public boolean rateAchievement = false;
	public boolean websiteAchievement = false;
	public boolean otherAppsAchievement = false;
	/**
	 * Util.MAX_TIME (10000) means no score. Both isEmpty and loadFromFile test for this exact value.
	 */
	public int beginnerScore = Util.MAX_TIME;
	public int intermediateScore = Util.MAX_TIME;
	public int expertScore = Util.MAX_TIME;
	public int noobScore = Util.MAX_TIME;
	public HashMap<Integer, Integer> mapAchievements = new HashMap<Integer, Integer>(); // for incremental achievements

	/**
	 * Identifies the owner of this outbox; loadFromFile ignores a saved line whose first field
	 * differs from it.
	 */
	private String code;

	public AccomplishmentsOutbox(String code) {
		this.code = code;
	}

	/**
	 * True only when no flag is set, no counter is stored and all four scores still hold the
	 * no-score value.
	 */
	public boolean isEmpty() {
		return !noobAchievement && !beginnerAchievement && !intermediateAchievement && !expertAchievement
				&& !slowAchievement && !warriorAchievement && !fastAchievement && !cowboyAchievement && !zorroAchievement
				&& !donateAchievement && !aboutAchievement && !rateAchievement && !websiteAchievement && !otherAppsAchievement
				&& mapAchievements.isEmpty() && beginnerScore == Util.MAX_TIME && intermediateScore == Util.MAX_TIME
				&& expertScore == Util.MAX_TIME && noobScore == Util.MAX_TIME;
	}

	/*
	 * For incremental achievements
	 */
	public boolean containsAchievement(Integer id) { return mapAchievements.containsKey(id); }
	public int achievementValue(Integer id) { return mapAchievements.containsKey(id) ? mapAchievements.get(id) : 0; }
	/**
	 * An absent id starts from the increment itself: incAchievement(7, 3) stores 3, then
	 * incAchievement(7, 2) stores 5.
	 */
	public void incAchievement(Integer id, int increment) {
		Integer ivalue = mapAchievements.get(id);
		int value = ivalue != null ? ivalue + increment : increment;
		mapAchievements.put(id, value);
	}
	public void removeAchievement(Integer id) { mapAchievements.remove(id); }

	public void saveLocal(Context ctx) { saveInFile(ctx, this); }
	public void loadLocal(Context ctx) { loadFromFile(ctx, this); }

	/*
	 * Recharger l'outbox
	 */
	public static void loadFromFile(Context ctx, AccomplishmentsOutbox outbox) {

		if (ctx == null || outbox == null)
			return;

		File dir = new File(ctx.getFilesDir(), DIR);
		// Creates the minesweeper folder if needed, so the path below is the same one saveInFile
		// writes.
		dir.mkdirs();

		File file = new File(dir, FILENAME);

		FileReader fr = null;
		BufferedReader reader = null;

		// Stays true unless the first line is null, so a missing file, a parse exception or a code
		// mismatch still reaches the delete below; only an empty file is kept.
		boolean outboxLoaded = true;

		try {
			fr = new FileReader(file);
			reader = new BufferedReader(fr);

			String s = reader.readLine();
			if (s != null) {
				// For "c;true;...;10000_7=3;" fields[0] holds the fixed fields and fields[1] is
				// "7=3;". split drops trailing empty strings, so a line ending in "_" gives one
				// field and the final ";" gives no empty entry.
				String fields[] = s.split(MAP_SEPARATOR);
				if (fields != null) {
					String datas[] = fields[0].split(SEPARATOR);
					String code = datas[0];
					if (code != null && code.equals(outbox.code)) {

						// Achievements
						if (Boolean.valueOf(datas[1])) outbox.noobAchievement = true;
						if (Boolean.valueOf(datas[2])) outbox.beginnerAchievement = true;
						if (Boolean.valueOf(datas[3])) outbox.intermediateAchievement = true;
						if (Boolean.valueOf(datas[4])) outbox.expertAchievement = true;
						if (Boolean.valueOf(datas[5])) outbox.slowAchievement = true;
						if (Boolean.valueOf(datas[6])) outbox.warriorAchievement = true;
						if (Boolean.valueOf(datas[7])) outbox.fastAchievement = true;
						if (Boolean.valueOf(datas[8])) outbox.cowboyAchievement = true;
						if (Boolean.valueOf(datas[9])) outbox.zorroAchievement = true;
						if (Boolean.valueOf(datas[10])) outbox.donateAchievement = true;
						if (Boolean.valueOf(datas[11])) outbox.aboutAchievement = true;
						if (Boolean.valueOf(datas[12])) outbox.rateAchievement = true;
						if (Boolean.valueOf(datas[13])) outbox.websiteAchievement = true;
						if (Boolean.valueOf(datas[14])) outbox.otherAppsAchievement = true;

						int temp = Integer.valueOf(datas[15]);
						// A score already set in memory wins over the stored one; the stored value
						// is taken only while the field still holds Util.MAX_TIME.
						if (outbox.noobScore == Util.MAX_TIME) outbox.noobScore = temp;

						temp = Integer.valueOf(datas[16]);
						if (outbox.beginnerScore == Util.MAX_TIME) outbox.beginnerScore = temp;

						temp = Integer.valueOf(datas[17]);
						if (outbox.intermediateScore == Util.MAX_TIME) outbox.intermediateScore = temp;

						temp = Integer.valueOf(datas[18]);
						if (outbox.expertScore == Util.MAX_TIME) outbox.expertScore = temp;

						if (fields.length == 2) {
							String map[] = fields[1].split(SEPARATOR);
							for (String entry : map) {
								String values[] = entry.split(MAP_ASSOCIATION);
								int key = Integer.valueOf(values[0]);
								int value = Integer.valueOf(values[1]);
								// put replaces any counter already in memory with the stored value
								// rather than adding the two.
								outbox.mapAchievements.put(key, value);
							}
						}
					}

				} else outboxLoaded = false;
			} else outboxLoaded = false;
		} catch (Exception e) {
		} finally {
			if (fr != null) { try { fr.close(); } catch (IOException ioe) {} }
			if (reader != null) { try { reader.close(); } catch (IOException ioe) {} }
		}

		// The saved line is consumed once read, so a later load does not merge the same data
		// twice.
		if (outboxLoaded) {
			try { file.delete(); }
			catch (Exception e) {}
		}
	}

	/*
	 * Persister l'outbox
	 */
	public static void saveInFile(Context ctx, AccomplishmentsOutbox outbox) {
		if (ctx == null || outbox == null)
			return;

		File dir = new File(ctx.getFilesDir(), DIR);
		dir.mkdirs();

		File file = new File(dir, FILENAME);

		FileWriter fw = null;

		try {
			// FileWriter without append truncates the file, so it holds only this outbox's single
			// line.
			fw = new FileWriter(file);

			fw.write(String.valueOf(outbox.code));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.noobAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.beginnerAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.intermediateAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.expertAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.slowAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.warriorAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.fastAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.cowboyAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.zorroAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.donateAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.aboutAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.rateAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.websiteAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.otherAppsAchievement));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.noobScore));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.beginnerScore));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.intermediateScore));
			fw.write(SEPARATOR);
			fw.write(String.valueOf(outbox.expertScore));
			// Each counter entry ends with ";", which loadFromFile's split absorbs.
			fw.write(MAP_SEPARATOR);
			for (Map.Entry<Integer, Integer> entry : outbox.mapAchievements.entrySet()) {
				fw.write(entry.getKey() + MAP_ASSOCIATION + entry.getValue());
				fw.write(SEPARATOR);
			}
			fw.flush();

		} catch (Exception e) {
		} finally {
			if (fw != null) { try { fw.close(); } catch (IOException ioe) {} }
		}
	}
}
