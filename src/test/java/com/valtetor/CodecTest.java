/*
 * Checks two codecs under Robolectric: the JniNative CRC-32 against the standard check value, and
 * GifDecoder against animated GIFs that the JDK's ImageIO writer produces in memory.
 */
package com.valtetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtetor.gif.GifDecoder;
import com.valtetor.jni.JniNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

	@Test
	public void crc32OfTheCheckStringWithTheCallersSeedAndInversion() {
		byte[] b = "123456789".getBytes(StandardCharsets.US_ASCII);
		JniNative n = new JniNative();
		// 0xCBF43926 is the standard CRC-32 of "123456789". CalcCRC32 returns the value before the
		// final inversion, so the test applies ~ itself, and passing the first result as the seed
		// of the second call chains the two halves.
		assertEquals(0xCBF43926, ~n.CalcCRC32(JniNative.CRC32_INIT, b, 0, 9));
		// in two parts, at an offset, as the callers do
		assertEquals(0xCBF43926, ~n.CalcCRC32(n.CalcCRC32(~0, b, 0, 4), b, 4, 5));
	}

	/** An animated GIF written by the JDK: one frame per colour, with a stripe of the next. */
	static byte[] gif(int[] colors, int[] delaysMs) throws Exception {
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		w.setOutput(ios);
		w.prepareWriteSequence(null);
		for (int f = 0; f < colors.length; f++) {
			// Columns 0 to 14 take this frame's colour and columns 15 to 19 the next one's, so
			// pixel (3, 7) checks the frame and (17, 2) checks the stripe.
			BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 10; y++)
				for (int x = 0; x < 20; x++)
					img.setRGB(x, y, x < 15 ? colors[f] : colors[(f + 1) % colors.length]);
			IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// GIF delays are in hundredths of a second: 500 ms is written as 50, and the decoder
			// multiplies it back by 10.
			gce.setAttribute("delayTime", String.valueOf(delaysMs[f] / 10));
			meta.setFromTree("javax_imageio_gif_image_1.0", root);
			w.writeToSequence(new IIOImage(img, null, meta), null);
		}
		w.endWriteSequence();
		ios.close();
		return out.toByteArray();
	}

	@Test
	public void gifDecoderGivesEveryFrameWithItsDelayAndColours() throws Exception {
		int[] colors = { 0xFF0000, 0x00FF00, 0x0000FF };
		// A null action is allowed; the decoder skips its reports.
		GifDecoder d = new GifDecoder(new ByteArrayInputStream(gif(colors, new int[] { 100, 200, 500 })), null);
		d.run();
		assertEquals(3, d.getFrameCount());
		assertArrayEquals(new int[] { 100, 200, 500 }, d.getDelays());
		for (int f = 0; f < 3; f++) {
			assertEquals(20, d.getFrameImage(f).getWidth());
			// The decoder makes every palette colour opaque, hence the added alpha.
			assertEquals(0xFF000000 | colors[f], d.getFrameImage(f).getPixel(3, 7));
			assertEquals(0xFF000000 | colors[(f + 1) % 3], d.getFrameImage(f).getPixel(17, 2));
		}
	}

	@Test
	public void gifDecoderRefusesWhatIsNotAGif() {
		// The first six bytes do not start with GIF, so decoding stops with no frame added.
		GifDecoder d = new GifDecoder(new ByteArrayInputStream("PNG not a gif".getBytes()), null);
		d.run();
		assertEquals(0, d.getFrameCount());
	}
}
