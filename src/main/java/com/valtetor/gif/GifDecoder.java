/*
 * Reads the stream block by block in run: first the header and global colour table, then graphic
 * control extensions that set delay, disposal and transparency for the next image, then each
 * image, whose LZW data decodeImageData expands to colour indices. readImage paints those indices
 * onto the persistent screen array, snapshots it as a bitmap and applies the disposal method, so
 * the next frame composes over the right background. Frames are chained through nextFrame; the
 * GifAction hears parseOk(true, index) per frame and parseOk(success, -1) once at the end.
 */
package com.valtetor.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a whole GIF (LZW) into a list of GifFrame, each the full logical screen with the frames
 * before it composed under it, and reports every frame and the end to the GifAction.
 */
public class GifDecoder {
	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;

	private InputStream in;
	private GifAction action;
	private int status = STATUS_OK;
	private int width, height;
	private int[] gct;
	private int bgIndex;
	private int[] screen;
	private int delay, dispose, transIndex = -1;
	private GifFrame gifFrame;
	private int frameCount;
	private final byte[] block = new byte[256];

	public GifDecoder(InputStream is, GifAction action) {
		this.in = is;
		this.action = action;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public Bitmap getFrameImage(int n) {
		GifFrame f = getFrame(n);
		return f == null ? null : f.image;
	}

	/** The delay of each frame in milliseconds. */
	public int[] getDelays() {
		int[] delays = new int[frameCount];
		GifFrame f = gifFrame;
		for (int i = 0; f != null; i++, f = f.nextFrame)
			delays[i] = f.delay;
		return delays;
	}

	/**
	 * Walks n links from the head; an n at or past the end gives null, as does any negative n.
	 */
	private GifFrame getFrame(int n) {
		GifFrame f = gifFrame;
		for (int i = 0; f != null && i < n; i++)
			f = f.nextFrame;
		return (n < 0) ? null : f;
	}

	/**
	 * Decodes synchronously on the calling thread; on a read error the frames already added stay
	 * available and only the final report says failure.
	 */
	public void run() {
		try {
			readContents();
		} catch (IOException e) {
			status = STATUS_FORMAT_ERROR;
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (action != null)
			action.parseOk(status == STATUS_OK, -1);
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new IOException("end of gif");
		return b;
	}

	private int readShort() throws IOException {
		return read() | (read() << 8);
	}

	private int readBlock() throws IOException {
		int size = read();
		for (int n = 0; n < size; n++)
			block[n] = (byte) read();
		return size;
	}

	private int[] readColorTable(int ncolors) throws IOException {
		// Always 256 entries, so any 8-bit index is in range; entries past ncolors stay 0, which
		// is transparent black.
		int[] tab = new int[256];
		for (int i = 0; i < ncolors; i++)
			tab[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
		return tab;
	}

	private void readContents() throws IOException {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++)
			id.append((char) read());
		if (!id.toString().startsWith("GIF"))
			throw new IOException("not a gif");
		width = readShort();
		height = readShort();
		int packed = read();
		bgIndex = read();
		read(); // pixel aspect ratio
		if ((packed & 0x80) != 0)
			gct = readColorTable(2 << (packed & 7));
		screen = new int[width * height];
		while (true) {
			int code = read();
			if (code == 0x2C) {
				readImage();
			} else if (code == 0x21) {
				if (read() == 0xF9) {
					readBlock();
					dispose = (block[0] & 0x1c) >> 2;
					// The delay is stored in hundredths of a second, so 50 becomes 500 ms.
					delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
					transIndex = (block[0] & 1) != 0 ? (block[3] & 0xff) : -1;
				}
				// Skips the remaining sub-blocks up to and including the zero-length terminator,
				// for this and every other extension label.
				while (readBlock() > 0) {
				}
			} else if (code == 0x3B) {
				return;
			} else if (code != 0) {
				throw new IOException("bad block");
			}
		}
	}

	private void readImage() throws IOException {
		int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : gct;
		if (act == null)
			throw new IOException("no color table");
		byte[] pixels = decodeImageData(iw * ih);
		int[] before = dispose == 3 ? screen.clone() : null;
		// Interlaced rows arrive in four passes; with ih = 10 the decoded rows land on 0 and 8,
		// then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
		int pass = 0, inc = interlace ? 8 : 1, line = 0;
		for (int i = 0; i < ih; i++) {
			int row = i;
			if (interlace) {
				if (line >= ih) {
					pass++;
					line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
					inc = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
				}
				row = line;
				line += inc;
			}
			int y = iy + row;
			if (y >= height)
				continue;
			for (int x = 0; x < iw && ix + x < width; x++) {
				int index = pixels[i * iw + x] & 0xff;
				if (index != transIndex)
					screen[y * width + ix + x] = act[index];
			}
		}
		addFrame(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
		if (dispose == 2) {
			// Disposal 2 clears the frame's rectangle to the background colour, or to 0 when the
			// frame used transparency or there is no global table.
			int bg = (gct != null && transIndex < 0) ? gct[bgIndex] : 0;
			for (int y = iy; y < iy + ih && y < height; y++)
				for (int x = ix; x < ix + iw && x < width; x++)
					screen[y * width + x] = bg;
		} else if (before != null) {
			screen = before;
		}
		dispose = 0;
		transIndex = -1;
		delay = 0;
	}

	private void addFrame(Bitmap image) {
		GifFrame frame = new GifFrame(image, delay);
		if (gifFrame == null) {
			gifFrame = frame;
		} else {
			getFrame(frameCount - 1).nextFrame = frame;
		}
		if (action != null)
			action.parseOk(true, frameCount);
		frameCount++;
	}

	private byte[] decodeImageData(int npix) throws IOException {
		int dataSize = read();
		// With dataSize 2, clear is 4, end is 5, the first new code is 6, and codes start 3 bits
		// wide.
		int clear = 1 << dataSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		byte[] pixels = new byte[npix];
		for (int c = 0; c < clear; c++)
			suffix[c] = (byte) c;
		int available = clear + 2, codeSize = dataSize + 1, codeMask = (1 << codeSize) - 1;
		int oldCode = -1, first = 0, datum = 0, bits = 0, top = 0, pi = 0;
		int count = 0, bi = 0;
		while (pi < npix) {
			if (top == 0) {
				if (bits < codeSize) {
					if (count == 0) {
						count = readBlock();
						if (count <= 0)
							return pixels;
						bi = 0;
					}
					datum |= (block[bi++] & 0xff) << bits;
					bits += 8;
					count--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// The end code, or a code beyond the next free one, stops decoding; the remaining
				// data blocks are skipped below.
				if (code > available || code == end)
					break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// A code not yet in the table stands for the previous string plus that string's
				// own first byte.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				if (available < 4096) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// The width grows when the next free code fills the current width: at 8 with
					// 3-bit codes the mask becomes 7 + 8 = 15, i.e. 4 bits.
					if ((available & codeMask) == 0 && available < 4096) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			// Each iteration emits one pixel from the stack, where strings were pushed last byte
			// first.
			top--;
			pixels[pi++] = stack[top];
		}
		// skip what is left of the image data
		while (count > 0 || readBlock() > 0) {
			count = 0;
		}
		return pixels;
	}
}
