/*
 * Drives the shop screen with two priced products set in GameState.inAppProducts, checking the
 * newest bridge message after each of two taps and that a third tap leaves for MenuScreen.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopScreenTest extends GameTestSupport {

    @Test
    public void theShopListsTheStoresProductsBuysOneAndGoesBack() {
        GameState.inAppProducts = "{\"tracer_1\":\"$0.99\",\"combo_3\":\"$9.99\"}";
        game.setScreen(new ShopScreen(game));
        frame();
        tap(360, 1035);
        assertEquals("BUY_POWER 1 11", bridge.messages.get(bridge.messages.size() - 1));
        tap(360, 1110);
        assertEquals("BUY_POWER 1 0", bridge.messages.get(bridge.messages.size() - 1));
        tap(360, 140);
        assertTrue(game.getScreen() instanceof MenuScreen);
    }
}
