/*
 * Plays a 16-frame sheet animation once over a given total duration at a fixed rectangle. The
 * caller advances time with update, then draws the current frame, and isFinished reports when that
 * time has run past the whole animation.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Rectangle;

public class AnimatedSprite {
    private Animation<TextureRegion> animation;
    private Rectangle bounds;
    private float stateTime;

    AnimatedSprite(Texture texture, Rectangle bounds, float seconds) {
        this.bounds = bounds;
        // 4x4 sheet of 64px frames
        TextureRegion[][] tmpArray = TextureRegion.split(texture, 64, 64);
        int index = 0;
        TextureRegion[] animationArray = new TextureRegion[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                animationArray[index] = tmpArray[row][col];
                index++;
            }
        }
        // Frame time spreads the total duration over the 16 frames, so 2.0 seconds gives 0.125
        // seconds per frame.
        this.animation = new Animation<>(seconds / 16.0f, animationArray);
        this.stateTime = 0.0f;
    }

    public void draw(SpriteBatch spriteBatch) {
        spriteBatch.draw(this.animation.getKeyFrame(this.stateTime), this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }

    public boolean isFinished() {
        return this.animation.isAnimationFinished(this.stateTime);
    }

    public void update(float seconds) {
        this.stateTime += seconds;
    }
}
