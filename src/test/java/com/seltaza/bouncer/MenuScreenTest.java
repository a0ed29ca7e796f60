/*
 * Taps the menu's buttons through GameTestSupport and checks the screen changes and the saved
 * flags. The layout points used are: start at (370, 712), how-to-play at (370, 572), shop at (360,
 * 462) and sound at (64, 64). The tutorial overlay closes at (600, 1035).
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import org.junit.Test;

public class MenuScreenTest extends GameTestSupport {

    @Test
    public void startOpensAGameAndSavesThatTheIntroWasPlayed() {
        assertTrue(game.getScreen() instanceof MenuScreen);
        tap(370, 712);
        assertTrue(game.getScreen() instanceof GameScreen);
        // introPlayed is the last line of the save file, so opening a game has saved it as true.
        assertTrue(Gdx.files.local(".shooter").readString().endsWith("true\n"));
    }

    @Test
    public void howToPlayOpensAndClosesAndSavesThatTheTutorialWasSeen() {
        tap(370, 572);
        tap(370, 712);
        assertTrue("start is ignored while the overlay is open", game.getScreen() instanceof MenuScreen);
        tap(600, 1035);
        assertTrue(GameState.hasSeenTutorial);
        // The ninth line of the save file holds hasSeenTutorial.
        assertEquals("true", Gdx.files.local(".shooter").readString().split("\n")[8]);
        tap(600, 1035);
        assertTrue(game.getScreen() instanceof MenuScreen);
    }

    @Test
    public void theHandHintIsTheDecodedHandGif() {
        assertEquals(4, Assets.handClickAnimation.getKeyFrames().length);
        assertEquals(0.15f, Assets.handClickAnimation.getFrameDuration(), 0.0001f);
    }

    @Test
    public void theSoundButtonTogglesTheSound() {
        tap(64, 64);
        assertFalse(GameState.soundEnabled);
        tap(64, 64);
        assertTrue(GameState.soundEnabled);
    }

    @Test
    public void theShopIsOfferedOnlyOnceProductsAreKnown() {
        tap(360, 462);
        assertTrue(game.getScreen() instanceof MenuScreen);
        bridge.products = "{\"tracer_1\":\"$0.99\"}";
        // One frame passes after the products appear, before the shop tap, so the menu has a
        // chance to pick them up.
        frame();
        tap(360, 462);
        assertTrue(game.getScreen() instanceof ShopScreen);
    }
}
