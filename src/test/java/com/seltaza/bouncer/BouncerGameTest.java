/*
 * Checks the back-key handshake BouncerGame runs with the platform, using the recording Bridge:
 * the menu allows leaving, and any other screen treats back as a return to the menu.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BouncerGameTest extends GameTestSupport {

    @Test
    public void theBackKeyLeavesFromTheMenuAndReturnsToItFromElsewhere() {
        assertEquals(Arrays.asList("CONTINUE_BACK_PRESS 1 0"), bridge.messages);
        tap(370, 712);
        assertTrue(game.getScreen() instanceof GameScreen);
        assertEquals("RESET_CONTINUE_BACK_PRESS 1 0", bridge.messages.get(1));

        bridge.messages.clear();
        bridge.backPressed = true;
        frame();
        assertTrue(game.getScreen() instanceof MenuScreen);
        assertEquals(Arrays.asList("RESET_BACKPRESSED 1 0", "CONTINUE_BACK_PRESS 1 0"), bridge.messages);

        bridge.messages.clear();
        // The menu does not poll the back flag, so a frame with the flag still set posts nothing
        // more.
        frame();
        assertTrue(bridge.messages.isEmpty());
    }
}
