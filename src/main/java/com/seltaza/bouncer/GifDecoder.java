/*
 * Decodes a GIF byte stream into full-canvas RGBA frames and packs them into one texture-backed
 * Animation. read parses the header, the logical screen and an optional global color table, then
 * loops over blocks. A graphic control extension sets delay, transparency and disposal for the
 * next image. Each image descriptor is LZW-decoded into indexPixels, composited over the previous
 * canvas according to the previous frame's disposal, and stored with its delay. Decoding state
 * lives in instance fields that are carried from frame to frame, so one instance parses one stream
 * at a time. toAnimation reads frame 0's size, so it relies on read having produced at least one
 * frame.
 */
package com.seltaza.bouncer;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

public class GifDecoder {
	

	public static Animation<TextureRegion> loadAnimation (Animation.PlayMode playMode, InputStream is) {
		GifDecoder d = new GifDecoder();
		d.read(is);
		return d.toAnimation(playMode);
	}

	protected FramePixmap previousFrame;
	protected int transparentIndex;
	/**
	 * LZW string table indexed by code: a code's string is the string of its prefix code followed
	 * by its suffix byte. The 4096 entries cover every 12-bit code.
	 */
	protected short[] prefix;
	protected byte[] suffix;

	/**
	 * Holds one decoded string in reverse order, and decodePixels pops one byte per output pixel.
	 */
	protected byte[] pixelStack;
	/**
	 * Color indexes of the current image, stored row-major with frameWidth per row. The array is
	 * reused across frames and enlarged only when a frame needs more.
	 */
	protected byte[] indexPixels;
	protected Vector<Frame> frames;
	protected int frameCount;
	protected InputStream input;
	// 0 = ok, 1 = format error, 2 = open error
	protected int status;

	protected int width;
	protected int height;
	protected boolean	hasGlobalColorTable;
	protected int globalColorTableSize;
	protected int[] globalColorTable;
	protected int[] localColorTable;
	protected int[] activeColorTable;
	protected int loopCount = 1;
	protected int backgroundIndex;
	protected int backgroundColor;
	protected int previousBackgroundColor;
	protected int pixelAspectRatio;
	protected boolean hasLocalColorTable;
	protected boolean interlaced;
	protected int localColorTableSize;

	protected int frameX;
	protected int frameY;
	protected int frameWidth;
	protected int frameHeight;
	/**
	 * Rectangle of the previous image, which composeFrame clears when the previous disposal method
	 * is 2.
	 */
	protected int lastFrameX;
	protected int lastFrameY;
	protected int lastFrameWidth;
	protected int lastFrameHeight;

	protected FramePixmap currentFrame;

	/**
	 * One data sub-block, whose length comes from a single size byte, so it never exceeds 255.
	 */
	protected byte[] blockBuffer = new byte[256];
	protected int blockSize = 0;
	protected int disposalMethod = 0;
	protected int lastDisposalMethod = 0;
	protected boolean hasTransparency = false;
	/**
	 * Delay of the pending frame in milliseconds.
	 */
	protected int delay = 0;

	/**
	 * Expands the LZW code stream of one image into indexPixels. Codes are read least-significant
	 * bit first from the sub-blocks. Each code's string is pushed onto pixelStack in reverse, and
	 * the loop pops one pixel per pass until frameWidth*frameHeight pixels are written or the data
	 * ends.
	 */
	protected void decodePixels () {
		int npix = (frameWidth * frameHeight);
		int available, clear, code_mask, code_size, end_of_information;
		int in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;
		if ((indexPixels == null) || (indexPixels.length < npix)) {
			indexPixels = new byte[npix];
		}
		if (prefix == null) {
			prefix = new short[4096];
		}
		if (suffix == null) {
			suffix = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4096 + 1];
		}
		data_size = readByte();
		// With a minimum code size of 2, clear is 4, end of information is 5 and the first free
		// code is 6. Codes then start 3 bits wide with mask 7.
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		// -1 marks that no previous code has been read
		old_code = -1;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte)code;
		}
		datum = bits = count = first = top = pi = bi = 0;
		for (i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					if (count == 0) {
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					// Appends the next byte above the bits still held, then loops until a whole
					// code is available.
					datum += (blockBuffer[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
				// A code beyond the next free one cannot be valid, so decoding stops and the
				// remaining pixels are zeroed below.
				if ((code > available) || (code == end_of_information)) {
					break;
				}
				if (code == clear) {
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = -1;
					continue;
				}
				// The first code after a clear is a single root byte: it is emitted and becomes
				// the previous code without adding a table entry.
				if (old_code == -1) {
					pixelStack[top++] = suffix[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				// This is the code being defined by this very step. Its string is the previous
				// code's string plus that string's first byte, so the first byte is pushed and the
				// previous code is expanded.
				if (code == available) {
					pixelStack[top++] = (byte)first;
					code = old_code;
				}
				while (code > clear) {
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				// After the walk, code is a root, so its suffix is the first byte of the decoded
				// string.
				first = suffix[code] & 0xff;
				if (available >= 4096) {
					break;
				}
				pixelStack[top++] = (byte)first;
				// The new entry is the previous code's string followed by this string's first
				// byte.
				prefix[available] = (short)old_code;
				suffix[available] = (byte)first;
				available++;
				// Codes widen when the next free code needs another bit. With 3-bit codes,
				// available reaching 8 makes codes 4 bits wide and the mask 7 + 8 = 15; the width
				// stops growing at 12 bits.
				if (((available & code_mask) == 0) && (available < 4096)) {
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			top--;
			indexPixels[pi++] = pixelStack[top];

			i++;
		}
		// Pixels left over when the data ended early or decoding stopped are set to index 0.
		for (i = pi; i < npix; i++) {
			indexPixels[i] = 0;
		}
	}

	protected boolean hasError () {
		return (status != 0);
	}

	/**
	 * Lays the frames out in a grid on one atlas texture, then cuts one TextureRegion per frame in
	 * the same order.
	 */
	public Animation<TextureRegion> toAnimation (Animation.PlayMode playMode) {
		int count = getFrameCount();

		Pixmap first = getFrame(0);
		int frameWidth = first.getWidth();
		int frameHeight = first.getHeight();

		int x = (int)Math.sqrt(count); // x, y are the amount of columns and rows in the spritesheet
		int y = x;

		// Starts with floor(sqrt(count)) columns and adds rows until every frame fits; for
		// example, 7 frames give 2 columns and 4 rows.
		while (x * y < count) {
			y += 1;
		}

		Pixmap atlas;
		atlas = new Pixmap(
			frameWidth * x,
			frameHeight * y,
			Pixmap.Format.RGBA8888
		);

		for (var colIndex = 0 ; colIndex < x ; colIndex++) {
			for (var rowIndex = 0 ; rowIndex < y ; rowIndex++) {
				// Frames fill column by column, so with 4 rows frame 5 sits in column 1, row 1.
				int i = (colIndex * y) + rowIndex;
				if (i < count) {
					atlas.drawPixmap(
							getFrame(i),
							frameWidth * colIndex,
							frameHeight * rowIndex);
				}
			}
		}

		Texture texture = new Texture(atlas);
		// The texture holds its own copy, so the pixmaps are released once it is uploaded.
		atlas.dispose();
		for (int i = 0; i < count; i++) {
			getFrame(i).dispose();
		}
		Array<TextureRegion> frameList = new Array<>(TextureRegion.class);

		for (var colIndex = 0 ; colIndex < x ; colIndex++) {
			for (var rowIndex = 0 ; rowIndex < y ; rowIndex++) {
				int i = (colIndex * y) + rowIndex;
				if (i < count) {
					frameList.add(new TextureRegion(
							texture,
							colIndex * frameWidth,
							rowIndex * frameHeight,
							frameWidth,
							frameHeight));
				}
			}
		}
		// Every frame uses frame 0's delay, converted from milliseconds to seconds; for example,
		// 100 ms becomes 0.1.
		float frameDuration = (float)getFrameDelay(0)/1000;

		return new Animation<>(frameDuration, frameList, playMode);
	}

	/**
	 * Returns the stored delay in milliseconds, or -1 for an index outside the frames read. The
	 * result is also left in the delay field.
	 */
	public int getFrameDelay (int n) {
		delay = -1;

		if ((n >= 0) && (n < frameCount)) {

			delay = frames.elementAt(n).delay;
		}
		return delay;
	}

	/**
	 * Wraps the index, so with 3 frames getFrame(4) returns frame 1. Returns null before any frame
	 * has been read.
	 */
	public FramePixmap getFrame (int n) {
		if (frameCount <= 0) {
			return null;
		}

		n = n % frameCount;

		return frames.elementAt(n).pixmap;
	}

	public int getFrameCount () {
		return frameCount;
	}

	/**
	 * Clears the status, the frame list and the color tables at the start of each read.
	 */
	protected void reset () {
		status = 0;
		frameCount = 0;
		frames = new Vector<>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * At end of stream, InputStream.read yields -1, which is passed on without touching status.
	 * Only a thrown exception marks a format error.
	 */
	protected int readByte () {
		int curByte = 0;
		try {
			curByte = input.read();
		}
		catch (Exception e) {
			status = 1;
		}
		return curByte;
	}

	/**
	 * Returns the final status.
	 */
	public int read (InputStream is) {
		reset();
		if (is != null) {
			input = is;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) {
					status = 1;
				}
			}
		}
		else {
			status = 2;
		}
		try {
			// When is is null this call throws, and the catch swallows it, leaving status 2.
			is.close();
		}
		catch (Exception e) {
		}
		return status;
	}

	/**
	 * Parses one image descriptor, decodes its pixels and appends the composited frame.
	 */
	protected void readFrame () {
		frameX = readShort();
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();

		// Bit 7 flags a local color table, bit 6 flags interlacing, and the low three bits give
		// the table size 2^(n+1). For example, packed 0x87 means a 256-entry local table.
		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0;
		localColorTableSize = (int)Math.pow(2, (packed & 0x07) + 1);

		interlaced = (packed & 0x40) != 0;
		if (hasLocalColorTable) {
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		}
		else {
			activeColorTable = globalColorTable;
			// When only the global table is used, a background index equal to the transparent
			// index makes the background transparent.
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0;
			}
		}
		int save = 0;
		// Zeroes the transparent entry for this frame so that composeFrame, which skips color 0,
		// keeps the canvas beneath. The entry is restored after composing.
		if (hasTransparency && activeColorTable != null) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0;
		}
		if (activeColorTable == null) {
			status = 1;
		}
		if (hasError()) {
			return;
		}
		decodePixels();
		skipBlocks();
		if (hasError()) {
			return;
		}
		frameCount++;

		// A blank full-canvas pixmap, which composeFrame disposes and replaces with the composited
		// one.
		currentFrame = new FramePixmap(
				width,
				height,
				Pixmap.Format.RGBA8888
		);
		composeFrame();
		frames.addElement(new Frame(currentFrame, delay));

		if (hasTransparency) {
			activeColorTable[transparentIndex] = save;
		}
		// Moves this frame's disposal, rectangle and canvas into the previous-frame fields. It
		// also clears the graphic control values so they do not carry over to the next image.
		resetFrameState();
	}

	/**
	 * Reads one sub-block: a size byte, then that many bytes into blockBuffer, looping because
	 * read may return fewer. A size of 0 is the terminator, and fewer bytes than announced set a
	 * format error. Returns the count read.
	 */
	protected int readBlock () {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
			    while (n < blockSize) {
			        int rv = input.read(blockBuffer, n, blockSize - n);
			        if (rv == -1)
			            break;

			        n += rv;
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Packs each RGB triple as opaque 0xFFRRGGBB. The table always has 256 entries, so any byte
	 * index stays in range. Reads until the table is full, because read may return fewer bytes than
	 * asked. Returns null if the stream ends first.
	 */
	protected int[] readColorTable (int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			while (n < nbytes) {
				int rv = input.read(c, n, nbytes - n);
				if (rv == -1)
					break;
				n += rv;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = 1;
		}
		else {
			tab = new int[256];
			int i = 0;
			int j = 0;
			int r, g, b;
			while (i < ncolors) {
                r = ((int)c[j++]) & 0xff;
                g = ((int)c[j++]) & 0xff;
                b = ((int)c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Dispatches on each block introducer until the trailer 0x3B. 0x2C is an image descriptor, and
	 * 0x21 is an extension followed by its label. Any other byte, including -1 at end of stream,
	 * sets a format error and ends the loop.
	 */
	protected void readContents () {
		boolean done = false;
		while (!(done || hasError())) {
			int code = readByte();
			switch (code) {
				case 0x2C:
					readFrame();
					break;
				case 0x21:
					code = readByte();
					switch (code) {
						case 0xf9:
							readGraphicControl();
							break;
						case 0xff:
							// The first sub-block of an application extension starts with an
							// 11-byte identifier. Only NETSCAPE2.0 is parsed; the others are
							// skipped.
							readBlock();
							String app = "";
							for (int i = 0; i < 11; i++) {
								app += (char)blockBuffer[i];
							}
							if (app.equals("NETSCAPE2.0")) {
								readNetscapeExtension();
							}
							else {
								skipBlocks();
							}
							break;
						// Comment, plain text and unknown extensions are skipped sub-block by
						// sub-block.
						case 0xfe:
						case 0x01:
						default:
							skipBlocks();
							break;
					}
					break;
				case 0x3b:
					done = true;
					break;
				default:
					status = 1;
			}
		}
	}

	/**
	 * Reads a graphic control extension for the next image: a block size byte, packed flags, the
	 * delay, the transparent index and a terminator. Bits 2 to 4 give the disposal and bit 0 the
	 * transparency; for example, packed 0x09 means disposal 2 with transparency. Disposal 0 is
	 * treated as 1, which keeps the canvas.
	 */
	protected void readGraphicControl () {
		readByte();
		int packed = readByte();
		disposalMethod = (packed & 0x1c) >> 2;
		if (disposalMethod == 0) {
			disposalMethod = 1;
		}
		hasTransparency = (packed & 1) != 0;
		// The delay is stored in hundredths of a second, so multiplying by 10 gives milliseconds.
		delay = readShort() * 10;
		transparentIndex = readByte();
		readByte();
	}

	protected void readHeader () {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char)readByte();
		}
		// Only the GIF prefix of the six-byte signature is checked, and the version is ignored.
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		readLogicalScreen();
		if (hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (!hasError()) backgroundColor = globalColorTable[backgroundIndex];
		}
	}

	protected void readLogicalScreen () {
		width = readShort();
		height = readShort();
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0;
		// 2 << n equals 2^(n+1), the same size rule that readFrame uses; low bits of 7 give 256.
		globalColorTableSize = 2 << (packed & 7);
		backgroundIndex = readByte();
		pixelAspectRatio = readByte();
	}

	/**
	 * A sub-block starting with 1 carries a 16-bit little-endian loop count; for example, bytes 1,
	 * 0x05, 0x00 give 5. Reading continues until the terminator.
	 */
	protected void readNetscapeExtension () {
		do {
			readBlock();

			if (blockBuffer[0] == 1) {
				int b1 = ((int) blockBuffer[1]) & 0xff;
				int b2 = ((int) blockBuffer[2]) & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		}
		while ((blockSize > 0) && !hasError());
	}

	/**
	 * Little-endian. Java evaluates the left read first, so bytes 0x40, 0x01 give 320.
	 */
	protected int readShort () {
		return readByte() | (readByte() << 8);
	}

	protected void resetFrameState () {
		lastDisposalMethod = disposalMethod;
		lastFrameX = frameX;
		lastFrameY = frameY;
		lastFrameWidth = frameWidth;
		lastFrameHeight = frameHeight;
		previousFrame = currentFrame;
		previousBackgroundColor = backgroundColor;

		disposalMethod = 0;
		hasTransparency = false;
		delay = 0;
		localColorTable = null;
	}

	/**
	 * Builds the full-canvas ARGB pixels for the current image. It starts from the previous canvas
	 * as that frame's disposal directs, then draws this image's non-transparent pixels over it.
	 */
	protected void composeFrame () {
		int bgColor = 0;
		int pass = 1;
		int inc = 8;
		int iline = 0;
		int[] dest = new int[width * height];

		// Disposal 0 here comes from a previous image without a graphic control extension, and it
		// leaves the canvas empty.
		if (lastDisposalMethod > 0) {
			if (lastDisposalMethod == 3) {
				// frameCount already counts this frame, so for the 4th frame n is 2. The canvas of
				// frame index 1, the one before the frame being undone, is then restored.
				int n = frameCount - 2;
				if (n > 0) {
					previousFrame = getFrame(n - 1);
				}
				else {
					previousFrame = null;
				}
			}
			if (previousFrame != null) {
				previousFrame.copyPixels(dest, 0, width, 0, 0, width, height);
				// Disposal 2 clears the previous image's rectangle to the background color, or to
				// transparent when this frame has transparency.
				if (lastDisposalMethod == 2) {
					if (!hasTransparency) {
						bgColor = previousBackgroundColor;
					}
					for (int i = 0; i < lastFrameHeight; i++) {
						int n1 = (lastFrameY + i) * width + lastFrameX;
						int n2 = n1 + lastFrameWidth;
						for (int k = n1; k < n2; k++) {
							dest[k] = bgColor;
						}
					}
				}
			}
		}

		int sx = 0;
		for (int i = 0; i < frameHeight; i++) {
			int line = i;
			// Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every
			// 4th from 2, then every 2nd from 1. For 10 rows the order is 0, 8, 4, 2, 6, 1, 3, 5,
			// 7, 9.
			if (interlaced) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
						case 2:
							iline = 4;
							break;
						case 3:
							iline = 2;
							inc = 4;
							break;
						case 4:
							iline = 1;
							inc = 2;
							break;
						default:
							break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += frameY;
			// Rows below the canvas are skipped, and each row is clipped at the canvas's right
			// edge. sx still advances a full source row, so later rows stay aligned.
			if (line < height) {
				int k = line * width;
				int dx = k + frameX;
				int dlim = dx + frameWidth;
				if ((k + width) < dlim) {
					dlim = k + width;
				}
				int sx1 = sx;
				while (dx < dlim) {
					int index = ((int) indexPixels[sx1++]) & 0xff;
					int c = activeColorTable[index];
					// Color 0 is the zeroed transparent entry, so the pixel beneath stays.
					if (c != 0) {
						dest[dx] = c;
					}
					dx++;
				}
			}
			sx += frameWidth;
		}
		currentFrame.dispose();
		currentFrame = new FramePixmap(
				dest,
				width,
				height,
				Pixmap.Format.RGBA8888
		);
	}

	/**
	 * Reads sub-blocks until a zero-length terminator or an error.
	 */
	protected void skipBlocks () {
		do {
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}

	/**
	 * Pairs a composited canvas with its delay in milliseconds.
	 */
	private static class Frame {

		public Frame (FramePixmap pixmap, int delay) {
			this.pixmap = pixmap;
			this.delay = delay;
		}

		public FramePixmap pixmap;

		public int delay;
	}

	/**
	 * Pixmap that converts between int ARGB arrays and RGBA8888 storage.
	 */
	private static class FramePixmap extends  Pixmap {
		FramePixmap(int[] argb, int
				width, int height,
					Pixmap.Format format) {
			super(width, height, format);
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					int argbPixel = argb[i * width + j];
					// ARGB -> RGBA
					int rgbaPixel = ((argbPixel << 8) & 0xFFFFFF00) | ((argbPixel >> 24) & 0xFF);
					// For example, ARGB 0xFF112233 is drawn as RGBA 0x112233FF.
					drawPixel(j, i, rgbaPixel);
				}
			}
		}

		FramePixmap(int w,
				 int h,
				 Pixmap.Format format) {
			super(w, h, format);
		}

		/**
		 * Reads each 4-byte pixel as an int and rotates it right by 8 bits, undoing the
		 * constructor's rotation. The source index uses w as the row stride, so composeFrame
		 * passes the full canvas width.
		 */
		void copyPixels(int[] dest, int ib, int dw,
								 int sx, int sy, int w, int h) {
			ByteBuffer pb = getPixels();
			for (int y = sy; y < sy + h; y++) {
				int i = ib;
				for (int x = sx; x < sx + w; x++) {
					int pp = pb.getInt((y * w + x) * 4);
					int argbp = ((pp << 24) & 0xFF000000) | ((pp >> 8)
							& 0xFFFFFF);
					dest[i++] = argbp;
				}
				ib += dw;
			}
		}

	}

}
