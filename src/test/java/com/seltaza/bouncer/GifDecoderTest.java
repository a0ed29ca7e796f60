package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GifDecoderTest {

    @Before
    public void start() {
        GameTestSupport.startHeadless();
    }

    private InputStream gif() {
        return getClass().getResourceAsStream("/two_frames.gif");
    }

    @Test
    public void twoFramesDecodeToAnAnimationWithTheFirstFramesDelay() {
        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(gif()));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(0xFF0000FF, ((Pixmap) decoder.getFrame(0)).getPixel(1, 1));
        assertEquals(0x0000FFFF, ((Pixmap) decoder.getFrame(1)).getPixel(2, 3));

        Animation<?> animation = GifDecoder.loadAnimation(Animation.PlayMode.NORMAL, gif());
        assertEquals(0.1f, animation.getFrameDuration(), 0.0001f);
        Object[] frames = animation.getKeyFrames();
        assertEquals(2, frames.length);
        assertEquals(0, ((TextureRegion) frames[0]).getRegionY());
        assertEquals(4, ((TextureRegion) frames[1]).getRegionY());
    }

    @Test
    public void aBrokenStreamSetsTheFormatError() throws IOException {
        byte[] whole = gif().readAllBytes();
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 8))));
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream("PNG not a gif".getBytes())));
        assertEquals(2, new GifDecoder().read(null));
    }
}
