/*
 * Tests GifDecoder on the two-frame resource two_frames.gif. It checks the read status, the frame
 * pixels, the frame delay carried into an Animation, where each frame lands in the shared texture,
 * and that every Pixmap the decoder makes is disposed. As the asserts show, read returns 0 on
 * success, 1 for a malformed or cut stream and 2 for a null stream. Only the headless setup from
 * GameTestSupport is needed, because Pixmaps and textures need the GL globals.
 */
package com.seltaza.bouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // getFrame returns Object, so each frame is cast to Pixmap, and getPixel reports RGBA8888
        // values.
        assertEquals(0xFF0000FF, ((Pixmap) decoder.getFrame(0)).getPixel(1, 1));
        assertEquals(0x0000FFFF, ((Pixmap) decoder.getFrame(1)).getPixel(2, 3));
        // A stream that hands over one byte per read still reads the colour table whole.
        InputStream trickle = new FilterInputStream(gif()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(0, new GifDecoder().read(trickle));

        Animation<?> animation = GifDecoder.loadAnimation(Animation.PlayMode.NORMAL, gif());
        assertEquals(0.1f, animation.getFrameDuration(), 0.0001f);
        Object[] frames = animation.getKeyFrames();
        assertEquals(2, frames.length);
        // The frames are stacked in one texture, so the second region starts 4 rows below the
        // first, one frame's height.
        assertEquals(0, ((TextureRegion) frames[0]).getRegionY());
        assertEquals(4, ((TextureRegion) frames[1]).getRegionY());
    }

    @Test
    public void aBrokenStreamSetsTheFormatError() throws IOException {
        byte[] whole = gif().readAllBytes();
        // Dropping the last 8 bytes leaves the stream truncated, and that reads as the same format
        // error as wrong header text.
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 8))));
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream("PNG not a gif".getBytes())));
        assertEquals(2, new GifDecoder().read(null));
        // Cut inside the global table, then inside a local table after a transparency control.
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(whole, 16))));
        byte[] local = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
                0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0};
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(local)));
    }

    @Test
    public void everyPixmapIsReleasedOnceTheAnimationIsUploaded() {
        List<Pixmap> blanks = new ArrayList<>();
        GifDecoder decoder = new GifDecoder() {
            @Override
            protected void composeFrame() {
                // Each working Pixmap is captured before composing, so the test can check later
                // that it was disposed.
                blanks.add(currentFrame);
                super.composeFrame();
            }
        };
        decoder.read(gif());
        assertEquals(2, blanks.size());
        for (Pixmap blank : blanks) assertTrue(blank.isDisposed());

        // toAnimation uploads the frames to a texture. After that, the texture data's pixmap and
        // both decoded frames are disposed.
        TextureRegion region = decoder.toAnimation(Animation.PlayMode.NORMAL).getKeyFrames()[0];
        assertTrue(((PixmapTextureData) region.getTexture().getTextureData()).consumePixmap().isDisposed());
        assertTrue(((Pixmap) decoder.getFrame(0)).isDisposed());
        assertTrue(((Pixmap) decoder.getFrame(1)).isDisposed());
    }
}
