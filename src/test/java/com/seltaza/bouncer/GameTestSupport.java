/*
 * Base class for the game tests. startHeadless sets up the libGDX globals once. startGame runs
 * before every test: it deletes the save file, resets GameState's statics, creates a new
 * BouncerGame around a fresh Bridge and renders one frame. Tests then script touches through the
 * shared Input mock: press, drag, release and tap set what the mock returns and step the game with
 * frame. field reads private members by reflection.
 */
package com.seltaza.bouncer;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

/**
 * The real BouncerGame on libGDX's headless backend: GL20, the screen and the touch input are
 * Mockito mocks, the assets come from src/main/assets. The screen is 720x1465, so a touch at a
 * layout point lands on that point.
 */
public abstract class GameTestSupport {
    /**
     * Every frame reports this delta time, so values the game scales by frame time can be
     * predicted in assertions.
     */
    static final float DELTA = 1 / 60f;
    static Input input;
    /**
     * The headless application and the mocks live in static globals, so they are made once and
     * reused by every test class in the same JVM.
     */
    static boolean started = false;

    Bridge bridge;
    BouncerGame game;

    /** The phone's side, as the game sees it. */
    static class Bridge implements PlatformBridge {
        /**
         * Each message is recorded as "name first second", the form the tests compare against.
         */
        final List<String> messages = new ArrayList<>();
        String powers = "0,0,0";
        /**
         * null stands for a store that has reported no product list.
         */
        String products = null;
        boolean backPressed = false;
        boolean rewardAdReady = false;

        public void postMessage(String message, int first, int second) {
            messages.add(message + " " + first + " " + second);
        }

        public String getBallPowersCount() {
            return powers;
        }

        public String getInAppProducts() {
            return products;
        }

        public boolean isBackPressed() {
            return backPressed;
        }

        public boolean isRewardAdReady() {
            return rewardAdReady;
        }
    }

    static synchronized void startHeadless() {
        if (started) return;
        started = true;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // A negative update rate keeps the headless loop from rendering on its own, so only
        // frame() advances the game.
        config.updatesPerSecond = -1;
        // An empty listener keeps BouncerGame out of libGDX's own loop, so the tests control both
        // create and every frame.
        new HeadlessApplication(new ApplicationAdapter() {}, config);
        Gdx.app.setLogLevel(Application.LOG_NONE);
        GL20 gl = mock(GL20.class);
        // Shader and program creation return a nonzero id, and the status queries below write 1.
        // As a result, the SpriteBatch and ShapeRenderer shaders count as compiled and linked.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        Gdx.gl = Gdx.gl20 = gl;
        Graphics graphics = mock(Graphics.class);
        // The mocked screen matches the 720x1465 virtual space, so screen and layout coordinates
        // agree.
        when(graphics.getWidth()).thenReturn(720);
        when(graphics.getHeight()).thenReturn(1465);
        when(graphics.getDeltaTime()).thenReturn(DELTA);
        Gdx.graphics = graphics;
        input = mock(Input.class);
        Gdx.input = input;
    }

    @Before
    public void startGame() {
        startHeadless();
        // Deleting the file first means no save from an earlier test reaches this one.
        Gdx.files.local(".shooter").delete();
        GameState.soundEnabled = true;
        GameState.topScores = new int[] {0, 0, 0, 0, 0};
        GameState.level = 1;
        GameState.streak = 0;
        GameState.sessions = 0;
        GameState.hasSeenTutorial = false;
        GameState.introPlayed = false;
        GameState.inAppProducts = null;
        // This clears any touch a previous test left set on the shared mock.
        release();
        bridge = new Bridge();
        // 5 becomes the static BouncerGame.ad_freq for this test.
        game = new BouncerGame(bridge, 5);
        game.create();
        frame();
    }

    void frame() {
        game.render();
    }

    /** A finger down at layout point (x, y) in this frame. */
    void press(float x, float y) {
        when(input.isTouched()).thenReturn(true);
        when(input.justTouched()).thenReturn(true);
        when(input.getX()).thenReturn((int) x);
        // Screen y grows downward, so the layout y is flipped against the 1465 height: y 366
        // becomes 1099.
        when(input.getY()).thenReturn((int) (1465 - y));
        frame();
        // justTouched stays true only for the press frame, as with a real first touch.
        when(input.justTouched()).thenReturn(false);
    }

    /** The finger moves to (x, y) and stays down for this frame. */
    void drag(float x, float y) {
        when(input.getX()).thenReturn((int) x);
        when(input.getY()).thenReturn((int) (1465 - y));
        frame();
    }

    void release() {
        when(input.isTouched()).thenReturn(false);
        when(input.justTouched()).thenReturn(false);
    }

    void tap(float x, float y) {
        press(x, y);
        release();
        // A frame with the finger up lets a screen that acts on release see the release.
        frame();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
