package com.seltaza.bouncer;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * The libGDX game: loads the assets and saved progress, then shows the menu. The platform's back
 * key meets the screens here: on the menu it may leave the app, elsewhere it returns to the menu.
 */
public class BouncerGame extends Game {

    /**
     * Static, so it can be read without the game instance. Each construction overwrites it with
     * the value passed in.
     */
    public static long ad_freq = 5;

    public final PlatformBridge requestHandler;
    public SpriteBatch batch;

    public BouncerGame(PlatformBridge requestHandler, long adFrequency) {
        this.requestHandler = requestHandler;
        ad_freq = adFrequency;
    }

    @Override
    public void create() {
        Assets.loadAssets();
        // Load the saved state before the first setScreen, because setScreen already posts
        // GameState.level.
        GameState.load();
        batch = new SpriteBatch();
        setScreen(new MenuScreen(this));
    }

    @Override
    public void setScreen(Screen screen) {
        super.setScreen(screen);
        // Leaving is allowed only while the menu is shown. Any other screen withdraws that
        // permission.
        requestHandler.postMessage(screen instanceof MenuScreen ? "CONTINUE_BACK_PRESS" : "RESET_CONTINUE_BACK_PRESS", GameState.level, 0);
    }

    @Override
    public void render() {
        // RESET_BACKPRESSED also clears the continue flag, so it goes before the menu allows leaving.
        if (!(screen instanceof MenuScreen) && requestHandler.isBackPressed()) {
            requestHandler.postMessage("RESET_BACKPRESSED", GameState.level, 0);
            setScreen(new MenuScreen(this));
        }
        super.render();
    }
}
