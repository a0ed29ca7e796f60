/*
 * Checks GameState's save file and its top-score list against a real local file under the headless
 * backend. The first test fixes the exact text written: one value per line, in the order
 * soundEnabled, level, the five top scores, streak, hasSeenTutorial and introPlayed. It then
 * overwrites every field, so load has to restore each one from that file.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import org.junit.Test;

public class GameStateTest extends GameTestSupport {

    @Test
    public void saveThenLoadKeepsEveryFieldInTheDocumentedLineOrder() {
        GameState.soundEnabled = false;
        GameState.level = 17;
        GameState.topScores = new int[] {9, 7, 5, 3, 1};
        GameState.streak = 4;
        GameState.hasSeenTutorial = true;
        GameState.introPlayed = true;
        GameState.save();
        assertEquals("false\n17\n9\n7\n5\n3\n1\n4\ntrue\ntrue\n", Gdx.files.local(".shooter").readString());

        GameState.soundEnabled = true;
        GameState.level = 1;
        GameState.topScores = new int[5];
        GameState.streak = 0;
        GameState.hasSeenTutorial = false;
        GameState.introPlayed = false;
        GameState.load();
        assertFalse(GameState.soundEnabled);
        assertEquals(17, GameState.level);
        assertArrayEquals(new int[] {9, 7, 5, 3, 1}, GameState.topScores);
        assertEquals(4, GameState.streak);
        assertTrue(GameState.hasSeenTutorial);
        assertTrue(GameState.introPlayed);
    }

    @Test
    public void topScoresStayDescendingAndATieDoesNotDisplace() {
        GameState.topScores = new int[] {9, 5, 3, 0, 0};
        // A 5 that ties an existing score goes in after it and pushes the last 0 out. Later, a 2
        // is below every kept score, so it changes nothing.
        GameState.addTopScore(5);
        assertArrayEquals(new int[] {9, 5, 5, 3, 0}, GameState.topScores);
        GameState.addTopScore(10);
        assertArrayEquals(new int[] {10, 9, 5, 5, 3}, GameState.topScores);
        GameState.addTopScore(2);
        assertArrayEquals(new int[] {10, 9, 5, 5, 3}, GameState.topScores);
    }
}
