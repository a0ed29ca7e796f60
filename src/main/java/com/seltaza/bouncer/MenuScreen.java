/*
 * Main menu drawn in a fixed 720 by 1465 virtual space. It shows a background, outlined buttons
 * with labels, level and streak figures from GameState, and randomly placed decorative sprites
 * created once in the constructor. It can also show a how-to-play overlay and a delayed hand hint.
 * Each frame, render runs update, which maps a tap to virtual coordinates and tests the button
 * rectangles in a fixed priority, and then runs draw. Taps switch to the game or shop screen or
 * change flags in GameState. The shop button only exists once the product string is non-null.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

public class MenuScreen extends ScreenAdapter {

    public static final float VIRTUAL_HEIGHT = 1465f;
    public static final float VIRTUAL_WIDTH = 720f;

    /**
     * While true, taps on start and shop are ignored and the close button becomes active.
     */
    private boolean showingHowToPlay = false;

    BouncerGame game;
    OrthographicCamera camera;
    /**
     * Seconds spent on this screen, counted only until the intro is played; the hand hint appears
     * after 5.
     */
    float elapsedTime = 0;
    /**
     * These rectangles, in virtual coordinates, match the outlines and labels drawn in draw.
     */
    Rectangle soundButtonBounds;
    Rectangle	startButtonBounds;
    Rectangle	howToPlayButtonBounds;
    Rectangle closeButtonBounds;
    Rectangle	shopButtonBounds;
    Vector3 touchPoint;
    private final ShapeRenderer shapeRenderer;
    private final int spinningSpriteCount;
    private final Sprite[] spinningSprites;
    private final int spriteCount;
    private final Sprite[] sprites;

    @Override
    public void render (float deltaTime) {
        update(deltaTime);
        draw();
    }

    // Each visit makes a new screen, so a hidden one is done with. The release waits for the next
    // frame, because this frame's draw still runs after setScreen.
    @Override
    public void hide () {
        Gdx.app.postRunnable(shapeRenderer::dispose);
    }

    public void update(float delta) {

        if(GameState.inAppProducts == null) {
            // Asked every frame until a non-null product string arrives.
            GameState.inAppProducts = game.requestHandler.getInAppProducts();
        }

        if (!GameState.introPlayed) {
            elapsedTime += delta;
        }

        if(Gdx.input.justTouched()) {
            // unproject turns screen pixels, with y down, into virtual coordinates, with y up, so
            // the rectangles can be tested directly.
            camera.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
            if(!showingHowToPlay && startButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                game.setScreen(new GameScreen(game));
                // Marks the intro as played and saves it, so the hand hint does not return.
                GameState.introPlayed = true;
                GameState.save();
                return;
            }
            if (!showingHowToPlay && GameState.inAppProducts != null && shopButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                game.setScreen(new ShopScreen(game));
                return;
            }
            // The overlay can be reopened without closing it first; a repeat tap just keeps it
            // open.
            if(howToPlayButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                showingHowToPlay = true;
                return;
            }
            if(showingHowToPlay && closeButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                showingHowToPlay = false;
                GameState.hasSeenTutorial = true;
                GameState.save();
                return;
            }
            if(soundButtonBounds.contains(touchPoint.x, touchPoint.y)) {
                Assets.playSound(Assets.clickSound);
                // The toggle reaches the file only on a later GameState.save, such as from pause
                // or another button.
                GameState.soundEnabled = !GameState.soundEnabled;
                return;
            }
        }
    }

    public void draw() {
        GL20 gl = Gdx.gl;
        gl.glClearColor(1f, 0, 0, 1f);
        gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        shapeRenderer.setProjectionMatrix(camera.combined);

        // The background covers the whole view and is drawn without blending. Blending is restored
        // for the text and sprites.
        game.batch.disableBlending();
        game.batch.begin();
        game.batch.draw(Assets.groundTexture, 0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        game.batch.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(1f, 1f, 1f, 1f);
        Gdx.gl.glLineWidth(2.0f);
        // The outlines use the same coordinates as the bounds set in the constructor.
        shapeRenderer.rect(210, 662.5f, 320, 100);
        shapeRenderer.rect(140, 532.5f, 460, 80);
        if(GameState.inAppProducts != null) {
            shapeRenderer.rect(260, 422.5f, 200, 80);
        }
        shapeRenderer.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(1f, 1f, 1f, 1f);
        // Draws a divider across the screen at y 366.25 with a dot at its centre.
        shapeRenderer.rectLine(0, 366.25f, 720, 366.25f, 1);
        shapeRenderer.circle(360, 366.25f, 10, 36);

        shapeRenderer.end();

        game.batch.enableBlending();
        game.batch.begin();

        Assets.fontLarge.draw(game.batch, "START",240, 742.5f);
        Assets.fontMedium.draw(game.batch, "HOW TO PLAY", 180, 592.5f);
        if(GameState.inAppProducts != null) {
            Assets.fontMedium.draw(game.batch, "SHOP", 280, 482.5f);
        }
        // Draws the sound icon at the origin, over soundButtonBounds; the second region means
        // sound is on.
        game.batch.draw(GameState.soundEnabled ? Assets.secondIconRegion : Assets.firstIconRegion, 0, 0, 128, 128);

        game.batch.draw(Assets.ballTexture, 324, 825.7647058823530f, 72, 72);
        game.batch.draw(Assets.postTexture, 210, VIRTUAL_HEIGHT - 418.5714285714292f, Assets.postTexture.getWidth(), Assets.postTexture.getHeight());

        Assets.fontLarge.draw(game.batch, "Goal Shooter", 80, 1415);

        Assets.fontMediumSmall.draw(game.batch, "Level : " + GameState.level, 20, 356.25f);
        Assets.fontMediumSmall.draw(game.batch, "Streak : " + GameState.streak, 500, 356.25f);
        // topScores is kept highest first, so index 0 is the best streak.
        Assets.fontMediumSmall.draw(game.batch, "Top Streak : " + GameState.topScores[0], 425, 306.25f);

        // Draw the spinning sprite
        if(spinningSpriteCount > 0) {
            for(int i = 0; i < spinningSpriteCount; i++) {
                spinningSprites[i].draw(game.batch);
            }
        }

        // Draw the sprite
        if(spriteCount > 0) {
            for(int i = 0; i < spriteCount; i++) {
                sprites[i].draw(game.batch);
            }
        }

        if (showingHowToPlay) {
            // Draw the how to play overlay
            game.batch.draw(Assets.howToPlayTexture, 60, 500.0f, Assets.howToPlayTexture.getWidth(), Assets.howToPlayTexture.getHeight());
        }
        if (!GameState.introPlayed && elapsedTime > 5) {
            // The animation runs at half speed and starts at a time of 2.5 s when the hint first
            // shows. For example, at 6 s elapsed it is 3 s into the animation.
            float handClickAnimationDelta = Math.max(0, elapsedTime * 0.5f);
            TextureRegion handClickAnimationFrame = Assets.handClickAnimation.getKeyFrame(handClickAnimationDelta);
            game.batch.draw(handClickAnimationFrame, 450, 600);
        }

        game.batch.end();
    }

    private void createSpinningSprites() {
        for(int i = 0; i < spinningSpriteCount; i++) {

            // random(3) returns 0 to 3 inclusive, so player3 is picked for both 0 and 3, half the
            // time.
            int item = MathUtils.random(3);

            if(item == 1) {
                spinningSprites[i] = new Sprite(Assets.player1Texture);
            } else if (item == 2) {
                spinningSprites[i] = new Sprite(Assets.player2Texture);
            } else {
                spinningSprites[i] = new Sprite(Assets.player3Texture);
            }
            // The random point is offset by half of goalieTexture's size, whatever texture the
            // sprite has.
            spinningSprites[i].setPosition((MathUtils.random(10, 710f) - Assets.goalieTexture.getWidth() / 2f), (MathUtils.random(10, 1455f) - Assets.goalieTexture.getHeight() / 2f));
            spinningSprites[i].setRotation(MathUtils.random(0, 360));
        }
    }

    private void createSprites() {
        for(int i = 0; i < spriteCount; i++) {

            // Same split as above: cone3 is picked for 0 and 3.
            int item = MathUtils.random(3);

            if(item == 1) {
                sprites[i] = new Sprite(Assets.cone1Texture);
            } else  if(item == 2) {
                sprites[i] = new Sprite(Assets.cone2Texture);
            } else {
                sprites[i] = new Sprite(Assets.cone3Texture);
            }
            sprites[i].setPosition((MathUtils.random(10, 710f) - Assets.cone1Texture.getWidth() / 2f), (MathUtils.random(10, 1455f) - Assets.cone1Texture.getHeight() / 2f));
        }
    }

    @Override
    public void pause () {
        // Saves state when the application is paused.
        GameState.save();
    }

    public MenuScreen (BouncerGame game) {
        this.game = game;

        camera = new OrthographicCamera(VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        // Centring the camera on half the virtual size puts (0, 0) at the bottom-left corner.
        camera.position.set(VIRTUAL_WIDTH / 2f,VIRTUAL_HEIGHT / 2f,0);
        soundButtonBounds = new Rectangle(0, 0, 128, 128);
        startButtonBounds = new Rectangle(210, 662.5f, 320, 100);
        howToPlayButtonBounds = new Rectangle(140, 532.5f, 460, 80);
        closeButtonBounds = new Rectangle(565, 1000, 75, 75);
        shopButtonBounds = new Rectangle(260, 422.5f, 200, 80);
        touchPoint = new Vector3();
        shapeRenderer = new ShapeRenderer();
        // There is always at least one spinning sprite, so that array is never empty, while
        // spriteCount may be 0.
        spinningSpriteCount = MathUtils.random(1, 6);
        spinningSprites = new Sprite[spinningSpriteCount];
        if(spinningSpriteCount > 0) {
            createSpinningSprites();
        }
        spriteCount = MathUtils.random(0, 3);
        sprites = new Sprite[spriteCount];
        if(spriteCount > 0) {
            createSprites();
        }
    }
}
