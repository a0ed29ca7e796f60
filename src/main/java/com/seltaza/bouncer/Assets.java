/*
 * Holds the game's textures, regions, animation, fonts and sounds as static fields that loadAssets
 * fills in one pass, so the rest of the game reads shared objects such as Assets.ballTexture
 * instead of loading its own. Reading a field before loadAssets has run gives null. Files come
 * from the internal assets under data/, and the UI pieces are cut as regions from the items sheet
 * after it loads. playSound gates effects on GameState.soundEnabled.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * never instantiated directly.
 */
public abstract class Assets {
    
    public static Texture groundTexture, postTexture, itemsSheet, ballTexture;
    public static Texture denseBallTexture,removeBallTexture;
    public static Texture horizBlockTexture,goalieTexture,player1Texture,player2Texture,player3Texture;
    public static Texture cone1Texture,cone2Texture,cone3Texture,getTracerTexture,getDenserTexture,getEraserTexture,retainStreakTexture,useTracerTexture,useDenserTexture,useEraserTexture,deactivatedUseBallTraceTexture,deactivatedUseDenserTexture,deactivatedUseEraserTexture;
    public static Texture ballFadeTexture;
    public static Texture explosionTexture,powersTexture,infoTexture,howToPlayTexture,tracerBallTexture,pausePanelTexture;
    public static Animation<TextureRegion> handClickAnimation;
    public static TextureRegion fourthIconRegion,bannerRegion,firstIconRegion,secondIconRegion,thirdIconRegion,thinBannerRegion,buttonRegion;
    
    public static BitmapFont fontExtraLarge,fontLarge,fontMedium,fontNormal,fontMediumSmall, fontMediumLarge,fontSmall;
    public static Sound hitPostSound,hitWallSound,clickSound,hitGoalSound,hitObstacleSound,ballKickSound,explodeSound;
    
    /**
     * Resolves the path against the internal, read-only assets through Gdx.files.internal and
     * uploads the image as a GPU texture, which needs a live GL context, so call it only after the
     * application has started.
     */
    public static Texture loadTexture( String file ) {
        return new Texture(Gdx.files.internal(file));
    }
    
    /**
     * Each play runs on a new thread, so rapid calls start one thread per sound; nothing plays
     * when GameState.soundEnabled is false at call time.
     */
    public static void playSound( final Sound sound ) {
        if(GameState.soundEnabled) {
            new Thread(new Runnable() {
                public void run() {
                    // Each call plays a new instance at full volume 1.0, and the id that play
                    // returns is dropped, so that instance can't be stopped or adjusted later.
                    sound.play(1.0f);
                }
            }).start();
        }

    }
    
    public static void loadAssets() {
        // Textures
        groundTexture = loadTexture("data/ground.jpg");
        ballTexture = loadTexture("data/ball.png");
        ballFadeTexture = loadTexture("data/ball_fade.png");
        denseBallTexture = loadTexture("data/dense_ball.png");
        removeBallTexture = loadTexture("data/remove_ball.png");
        goalieTexture = loadTexture("data/goalie.png");
        postTexture = loadTexture("data/post.png");
        horizBlockTexture = loadTexture("data/horiz_block.png");
        itemsSheet = loadTexture("data/items.png");
        player1Texture = loadTexture("data/player1.png");
        player2Texture = loadTexture("data/player2.png");
        player3Texture = loadTexture("data/player3.png");
        cone1Texture = loadTexture("data/cone1.png");
        cone2Texture = loadTexture("data/cone2.png");
        cone3Texture = loadTexture("data/cone3.png");
        getTracerTexture = loadTexture("data/gettracer.png");
        useTracerTexture = loadTexture("data/usetracer.png");
        deactivatedUseBallTraceTexture = loadTexture("data/deactivated_useballtrace.png");
        getDenserTexture = loadTexture("data/getdenser.png");
        useDenserTexture = loadTexture("data/usedenser.png");
        deactivatedUseDenserTexture = loadTexture("data/deactivated_usedenser.png");
        getEraserTexture = loadTexture("data/geteraser.png");
        useEraserTexture = loadTexture("data/useeraser.png");
        deactivatedUseEraserTexture = loadTexture("data/deactivated_useeraser.png");
        retainStreakTexture = loadTexture("data/retain_streak.png");
        explosionTexture = loadTexture("data/explosion.png");
        powersTexture = loadTexture("data/powers.png");
        infoTexture = loadTexture("data/info.png");
        howToPlayTexture = loadTexture("data/howtoplay1.png");
        tracerBallTexture = loadTexture("data/tracer_ball.png");
        pausePanelTexture = loadTexture("data/pause_panel.png");
        // GifDecoder turns the GIF stream into an animation, and LOOP makes getKeyFrame wrap
        // around so the frames repeat for any state time.
        handClickAnimation = GifDecoder.loadAnimation(Animation.PlayMode.LOOP, Gdx.files.internal("data/hand_click_opt.gif").read());

        // Regions take x, y, width and height in pixels of itemsSheet, measured from its top-left
        // corner. For example, buttonRegion spans x 224 to 416 and y 128 to 224, and the sheet
        // must be large enough to contain each rectangle.
        buttonRegion = new TextureRegion(itemsSheet, 224, 128, 192, 96);
        fourthIconRegion = new TextureRegion(itemsSheet, 64, 64, 64, 64);
        bannerRegion = new TextureRegion(itemsSheet, 0, 224, 300, 80);
        firstIconRegion = new TextureRegion(itemsSheet, 0, 0, 64, 64);
        secondIconRegion = new TextureRegion(itemsSheet, 64, 0, 64, 64);
        thirdIconRegion = new TextureRegion(itemsSheet, 0, 64, 64, 64);
        thinBannerRegion = new TextureRegion(itemsSheet, 0, 257, 300, 36);
        // Gdx.audio.newSound decodes each clip fully into memory, which suits short effects played
        // through playSound.
        hitPostSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/hitPost.wav"));
        hitWallSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/hitWall.wav"));
        clickSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/click.wav"));
        hitGoalSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/hitGoal.wav"));
        hitObstacleSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/hitObstacle.wav"));
        ballKickSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/ballKick.wav"));
        explodeSound = Gdx.audio.newSound(Gdx.files.internal("data/sounds/explode.wav"));
        // Each size is its own BitmapFont built from the same .fnt and .png pair, because the
        // scale lives on the font's data and one shared font could hold only one scale; false
        // keeps y pointing up.
        fontExtraLarge = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        // Scale multiplies glyph size: 4 draws text at four times the size defined in font.fnt,
        // while fontSmall's 0.6 draws it at 60 percent.
        fontExtraLarge.getData().setScale(4);
        fontLarge = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontLarge.getData().setScale(3);
        fontMedium = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontMedium.getData().setScale(2);
        fontNormal = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontNormal.getData().setScale(1);
        fontMediumSmall = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontMediumSmall.getData().setScale(1.2f);
        fontMediumLarge = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontMediumLarge.getData().setScale(1.5f);
        fontSmall = new BitmapFont(Gdx.files.internal("data/font.fnt"), Gdx.files.internal("data/font.png"), false);
        fontSmall.getData().setScale(0.6f);
    }
    
}
