// Stand-in for the phone: opens the real game in a desktop (LWJGL3) window. Its PlatformBridge has
// no ads and no store, no powers, Escape as the back key, and writes each message to the log.
package com.seltaza.bouncer.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.seltaza.bouncer.BouncerGame;
import com.seltaza.bouncer.PlatformBridge;

public class DesktopLauncher implements PlatformBridge {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Goal Shooter");
        // The game lays out a 720x1465 screen; this window keeps that ratio at three quarters of the size.
        config.setWindowedMode(540, 1099);
        new Lwjgl3Application(new BouncerGame(new DesktopLauncher(), 5), config);
    }

    @Override
    public void postMessage(String message, int first, int second) {
        Gdx.app.log("PlatformBridge", message + " " + first + " " + second);
    }

    @Override
    public String getBallPowersCount() {
        return "0,0,0";
    }

    @Override
    public String getInAppProducts() {
        return null;
    }

    @Override
    public boolean isBackPressed() {
        return Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE);
    }

    @Override
    public boolean isRewardAdReady() {
        return false;
    }
}
