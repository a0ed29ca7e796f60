/*
 * Plays GameScreen inside the headless game. Each test sets GameState, opens a fresh screen,
 * drives it with presses, drags, taps and frames, and then checks private fields by reflection,
 * the bridge's messages and the saved .shooter file. The screen's state is read as a number. As
 * these tests use it, 1 is a round ready to play, 2 is paused, 3 follows a goal and 4 offers a
 * rewarded ad to keep the streak. The power buttons sit along the bottom at x 120, 350 and 580,
 * for the tracer, denser and eraser.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.EdgeShape;

import org.junit.Test;

public class GameScreenTest extends GameTestSupport {
    /**
     * The ball's layout position at the start of a level; shoot presses exactly here to grab it.
     */
    static final float BALL_X = 360, BALL_Y = 366;

    GameScreen screen;

    /**
     * Each call builds a new GameScreen, so a test that calls play twice starts over at the
     * current GameState.level.
     */
    void play() {
        screen = new GameScreen(game);
        game.setScreen(screen);
        frame();
    }

    /** Grabs the ball, drags it by (dx, dy) and lets go. */
    void shoot(float dx, float dy) {
        press(BALL_X, BALL_Y);
        drag(BALL_X + dx, BALL_Y + dy);
        release();
        // The frame after the finger lifts is the one in which the screen acts on the release.
        frame();
    }

    /**
     * The Box2D bodies are private, so they are read by reflection. A renamed field fails the test
     * with an AssertionError.
     */
    Body ball() {
        return field(screen, "playerBody");
    }

    /** Sends the flying ball through the goal's mouth, from just before the middle of its goal line. */
    void reachGoalLine() {
        Body goalLine = field(screen, "goalLineBody");
        EdgeShape edge = (EdgeShape) goalLine.getFixtureList().first().getShape();
        Vector2 a = new Vector2(), b = new Vector2();
        edge.getVertex1(a);
        edge.getVertex2(b);
        float angle = (float) field(screen, "platformAngle") * MathUtils.degreesToRadians;
        // (-sin, cos) is the unit vector at 90 degrees to the platform angle, so into crosses the
        // goal line whatever the platform's tilt.
        Vector2 into = new Vector2(-MathUtils.sin(angle), MathUtils.cos(angle));
        // The ball starts 0.3 units behind the midpoint. At 10 units per second, the three frames
        // move it about 0.5 units, which carries it across the line.
        ball().setTransform(a.add(b).scl(0.5f).mulAdd(into, -0.3f), 0);
        ball().setLinearVelocity(into.scl(10));
        frame();
        frame();
        frame();
    }

    @Test
    public void releasingAnAimedBallLaunchesItAgainstTheDrag() {
        play();
        shoot(-30, -40);
        Vector2 velocity = ball().getLinearVelocity();
        // The drag from the ball's centre (360, 366.25), times 40 per second of frame time.
        Vector2 expected = new Vector2(30, 40.25f).scl(40 * DELTA);
        assertEquals(expected.x, velocity.x, 0.3f);
        assertEquals(expected.y, velocity.y, 0.3f);
        assertTrue(ball().isActive());
    }

    @Test
    public void aGoalCompletesTheLevelAndRaisesLevelAndStreak() {
        GameState.level = 4;
        GameState.streak = 11;
        play();
        shoot(-30, -40);
        reachGoalLine();
        // A goal gives state 3. LEVEL_END carries the level and streak from before the goal, 4 and
        // 11.
        assertEquals(3, screen.state);
        assertTrue(bridge.messages.contains("LEVEL_END 4 11"));
        assertEquals(5, GameState.level);
        assertEquals(12, GameState.streak);
        assertEquals(12, GameState.topScores[0]);
        assertTrue(bridge.messages.contains("EARNED_POWER 5 0"));
        // The second line of the save file holds the level, so the new level was saved at the
        // goal.
        assertEquals("5", Gdx.files.local(".shooter").readString().split("\n")[1]);

        tap(335, 570);
        assertEquals(1, screen.state);
        // Continuing after the goal posts SHOW_FULLSCREEN_AD with the new level and streak, and
        // the ball waits inactive for the next shot.
        assertTrue(bridge.messages.contains("SHOW_FULLSCREEN_AD 5 12"));
        assertFalse(ball().isActive());
    }

    @Test
    public void aStoppedBallWithNoGoalLosesTheStreak() {
        GameState.streak = 3;
        play();
        // A zero drag gives the ball no speed, so it stops at once without reaching the goal.
        shoot(0, 0);
        assertEquals(0, GameState.streak);
        // The eighth line of the save file holds the streak.
        assertEquals("0", Gdx.files.local(".shooter").readString().split("\n")[7]);
        assertEquals(1, screen.state);
    }

    @Test
    public void aStreakCanBeKeptWithARewardedAd() {
        GameState.streak = 3;
        bridge.rewardAdReady = true;
        play();
        shoot(0, 0);
        // With a rewarded ad ready, the loss shows the offer instead of ending the streak at once,
        // and the streak stays 3 while the offer is shown.
        assertEquals(4, screen.state);
        assertTrue(bridge.messages.contains("GAME_OVER 1 " + GameState.sessions));
        assertEquals(3, GameState.streak);
        tap(300, 640);
        assertTrue(bridge.messages.contains("SHOW_REWARDED_AD 1 3"));
        assertEquals(3, GameState.streak);

        shoot(0, 0);
        assertEquals(4, screen.state);
        // Tapping at y 512 declines the offer, which returns to state 1 and sets the streak to 0.
        tap(300, 512);
        assertEquals(1, screen.state);
        assertEquals(0, GameState.streak);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() {
        play();
        // The top-right corner pauses the game. In the pause overlay, y 772 resumes and y 692
        // quits to the menu.
        tap(688, 1433);
        assertEquals(2, screen.state);
        tap(360, 772);
        assertEquals(1, screen.state);
        tap(688, 1433);
        tap(360, 692);
        assertTrue(game.getScreen() instanceof MenuScreen);
    }

    @Test
    public void theTracerIsUsedFromLevelOne() {
        bridge.powers = "1,0,0";
        play();
        tap(120, 60);
        assertTrue(bridge.messages.contains("USE_BALL_TRACE 1 0"));
        assertTrue(field(screen, "tracerActive"));
    }

    @Test
    public void theDenserMakesTheBallHeavierFromLevelFifteen() {
        bridge.powers = "0,1,0";
        // At level 14 the denser button does nothing. The second play() rebuilds the screen at
        // level 15.
        GameState.level = 14;
        play();
        tap(350, 60);
        assertFalse(field(screen, "denserActive"));
        GameState.level = 15;
        play();
        tap(350, 60);
        assertTrue(bridge.messages.contains("USE_DENSER 15 0"));
        assertEquals(60f, ball().getFixtureList().first().getDensity(), 0f);
    }

    @Test
    public void theEraserSwitchesOffWhatItTouchesFromLevelThirty() {
        bridge.powers = "0,0,1";
        GameState.level = 29;
        play();
        tap(580, 60);
        assertFalse(field(screen, "eraserActive"));
        GameState.level = 30;
        play();
        tap(580, 60);
        assertTrue(bridge.messages.contains("USE_ERASER 30 0"));
        Body[] targets = field(screen, "player1Bodies");
        Body target = targets[0];
        // Out of the shot's way, so that only the ball's arrival can switch it off.
        target.setTransform(2, 20, 0);
        shoot(-30, -40);
        assertTrue(target.isActive());
        // Putting the ball on the target makes them touch in the next frame, and that touch
        // switches the target off.
        ball().setTransform(target.getPosition(), 0);
        frame();
        assertFalse(target.isActive());
    }

    @Test
    public void withNoPowersLeftATapAsksForARewardedAd() {
        bridge.rewardAdReady = true;
        GameState.level = 30;
        play();
        // With every count at 0 and an ad ready, each button asks for an ad, and the second value
        // names the power: 0, 1 or 2.
        tap(120, 60);
        tap(350, 60);
        tap(580, 60);
        assertTrue(bridge.messages.contains("SHOW_REWARDED_AD 30 0"));
        assertTrue(bridge.messages.contains("SHOW_REWARDED_AD 30 1"));
        assertTrue(bridge.messages.contains("SHOW_REWARDED_AD 30 2"));
    }
}
