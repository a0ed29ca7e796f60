/*
 * Holds settings and progress as static fields shared across the game, and keeps part of them in a
 * local file named ".shooter", one value per line. save writes ten lines and load reads them back
 * at fixed positions: the sound flag, the level, five top scores, the streak, the tutorial flag
 * and the intro flag. coins, showHints, rewardCount, inAppProducts and sessions are never written.
 * Both methods swallow every Throwable, so a missing file keeps the defaults, and a short or
 * malformed one keeps whatever lines parsed before the failure.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public abstract class GameState {

    public static boolean soundEnabled = true;
    public static int[] topScores = {0, 0, 0, 0, 0};
    public static int coins = 0;
    public static int level = 1;
    public static int streak = 0;
    public static boolean showHints = false;
    public static int rewardCount = 0;
    public static boolean hasSeenTutorial = false;
    public static boolean introPlayed = false;
    public static String inAppProducts = null;
    public static int sessions = 0;

    /**
     * Keeps topScores ordered highest first. The score goes in front of the first entry it
     * strictly beats, lower entries shift down one and the last drops off. Example: {9,5,3,0,0}
     * with 5 becomes {9,5,5,3,0}, and a score that beats no entry is discarded.
     */
    public static void addTopScore(int score) {
        for(int i = 0; i < 5; i++) {
            if(topScores[i] < score) {
                for(int j = 4; j > i; j--) {
                    topScores[j] = topScores[j - 1];
                }
                topScores[i] = score;
                break;
            }
        }
    }

    public static void setStreak(int value) {
        streak = value;
        addTopScore(value);
    }

    public static void load() {
        try {
            FileHandle file = Gdx.files.local(".shooter");
            String text = file.readString();
            // An empty file skips parsing and leaves every field as it was.
            if(text.length() > 0) {
                String[] strings = text.split("\n");
                // Boolean.parseBoolean gives false for any text other than "true", ignoring case.
                soundEnabled = Boolean.parseBoolean(strings[0]);
                level = Integer.parseInt(strings[1]);
                for(int i = 0; i < 5; i++) {
                    topScores[i] = Integer.parseInt(strings[i + 2]);
                }
                streak = Integer.parseInt(strings[7]);
                hasSeenTutorial = Boolean.parseBoolean(strings[8]);
                introPlayed = Boolean.parseBoolean(strings[9]);
            }
        } catch(Throwable e) {
        }
    }

    public static void save() {
        try {
            FileHandle file = Gdx.files.local(".shooter");
            // Append false truncates the file on the first write, and every later line appends.
            file.writeString((soundEnabled ? "true" : "false") + "\n", false);
            file.writeString(level + "\n", true);
            for(int i = 0; i < 5; i++) {
                file.writeString(topScores[i] + "\n", true);
            }
            file.writeString(streak + "\n", true);
            file.writeString(hasSeenTutorial + "\n", true);
            file.writeString(introPlayed + "\n", true);
        } catch(Throwable e) {
        }
    }
}
