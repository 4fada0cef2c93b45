/*
 * Blurs a bitmap with seven rounds of horizontal and vertical box-blur passes, then one triangle
 * pass in each direction for the fractional part of the radius. The image is copied into an int
 * buffer, and two buffers take turns as source and target. Each pass writes its output transposed,
 * so the next call swaps width and height and works along the other axis. After an even number of
 * passes the finished pixels are back in inPixels in row order.
 */
package com.midero.uplus.effect;

import android.graphics.Bitmap;

import com.midero.uplus.util.AppLogger;

public class BlurFilter extends BitmapFilter {

	/**
	 * These radii and the iteration count are static, so every BlurFilter instance shares them; a
	 * radius of 10 gives a 21-pixel window.
	 */
	private static float horizontalRadius = 10;
	private static float verticalRadius = 10;
	private static int iterations = 7;

	@Override
	protected Bitmap process(Bitmap origin) {
		return blur(origin);
	}

	public Bitmap blur(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();
		AppLogger.debug("VagueBitmap","mohu width: "+width);
		AppLogger.debug("VagueBitmap","mohu height: "+height);
		int[] inPixels = new int[width * height];
		int[] outPixels = new int[width * height];
		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		original.getPixels(inPixels, 0, width, 0, 0, width, height);
		// Each loop makes two transposing passes, so inPixels is back in row order at the end of
		// every iteration.
		for (int i = 0; i < iterations; i++) {
			boxBlurPass(inPixels, outPixels, width, height, horizontalRadius);
			boxBlurPass(outPixels, inPixels, height, width, verticalRadius);
		}
		// With the radius at 10.0 the fractional part is 0, so these two calls only transpose the
		// pixels twice without changing them.
		triangleBlurPass(inPixels, outPixels, width, height, horizontalRadius);
		triangleBlurPass(outPixels, inPixels, height, width, verticalRadius);
		// inPixels holds the final result here because all four transposes have cancelled out.
		output.setPixels(inPixels, 0, width, 0, 0, width, height);
		return output;
	}

	// Blurs each row and writes the result transposed, so the next pass works along the other axis.
	public void boxBlurPass(int[] inPixels, int[] outPixels, int width,
			int height, float hRadius) {
		int widthMinus1 = width - 1;
		int r = (int) hRadius;
		int tableSize = 2 * r + 1;
		// Every channel sum fits below 256*tableSize, because 255*21 is less than 256*21, so a
		// table lookup replaces a division per pixel. With r=10 the table has 5376 entries.
		int[] divide = new int[256 * tableSize];
		for (int i = 0; i < 256 * tableSize; i++) {
			divide[i] = i / tableSize;
		}
		for (int y = 0; y < height; y++) {
			int totalAlpha = 0, totalRed = 0, totalGreen = 0, totalBlue = 0;
			int currentRow = y * width;
			// Clamping the index repeats pixel 0 for the taps that fall left of the row, which
			// primes the window for x=0.
			for (int i = -r; i <= r; i++) {
				int rgb = inPixels[currentRow + clamp(i, 0, width - 1)];
				totalAlpha += (rgb >> 24) & 0xFF;
				totalRed += (rgb >> 16) & 0xFF;
				totalGreen += (rgb >> 8) & 0xFF;
				totalBlue += rgb & 0xFF;
			}
			int index = y;
			// index advances by height, so the blurred row y is written out as column y of the
			// transposed buffer.
			for (int x = 0; x < width; x++, index += height) {
				outPixels[index] = (divide[totalAlpha] << 24) | (divide[totalRed] << 16)
						| (divide[totalGreen] << 8) | divide[totalBlue];
				// Slides the window one pixel to the right by adding the sample at x+r+1 and
				// dropping the one at x-r. Both indexes are clamped to the row, so the edge pixels
				// are repeated.
				int nextCurrentRow = x + r + 1;
				if (nextCurrentRow > widthMinus1)
					nextCurrentRow = widthMinus1;
				int previousCurrentRow = x - r;
				if (previousCurrentRow < 0)
					previousCurrentRow = 0;
				int nextRgb = inPixels[currentRow + nextCurrentRow];
				int previousRgb = inPixels[currentRow + previousCurrentRow];
				totalAlpha += ((nextRgb >> 24) & 0xFF)
						- ((previousRgb >> 24) & 0xFF);
				// A masked difference can be negative; the arithmetic shift keeps the sign. For
				// example, next red 0x10 and previous red 0x20 give (0x100000-0x200000)>>16 = -16.
				totalRed += (((nextRgb & 0x00FF0000) - (previousRgb & 0x00FF0000)) >> 16);
				totalGreen += (((nextRgb & 0x0000FF00) - (previousRgb & 0x0000FF00)) >> 8);
				totalBlue += ((nextRgb & 0x000000FF) - (previousRgb & 0x000000FF));
			}
		}
	}

	// Blurs the fractional part of the radius; output is written transposed like boxBlurPass.
	public void triangleBlurPass(int[] srcPixels, int[] dstPixels, int width,
			int height, float radius) {
		// Only the fractional part is used. With radius 10.5, r=0.5 and multiplier=0.5, so prev
		// 100, current 150 and next 200 give (150+150)*0.5 = 150.
		float r = radius - (int) radius;
		float multiplier = 1.0f / (1.0f + 2.0f * r);
		int inIndex = 0;
		for (int y = 0; y < height; y++) {
			int outIndex = y;
			// The first and last pixels of each row are copied unchanged, because they lack one
			// neighbour.
			dstPixels[outIndex] = srcPixels[inIndex];
			outIndex += height;
			for (int x = 1; x < width - 1; x++) {
				int i = inIndex + x;
				int prev = srcPixels[i - 1];
				int current = srcPixels[i];
				int next = srcPixels[i + 1];
				int a = (int) (((int) ((((prev >> 24) & 0xFF) + ((next >> 24) & 0xFF)) * r)
						+ ((current >> 24) & 0xFF)) * multiplier);
				int red = (int) (((int) ((((prev >> 16) & 0xFF) + ((next >> 16) & 0xFF)) * r)
						+ ((current >> 16) & 0xFF)) * multiplier);
				int green = (int) (((int) ((((prev >> 8) & 0xFF) + ((next >> 8) & 0xFF)) * r)
						+ ((current >> 8) & 0xFF)) * multiplier);
				int blue = (int) (((int) (((next & 0xFF) + (prev & 0xFF)) * r)
						+ (current & 0xFF)) * multiplier);
				dstPixels[outIndex] = (a << 24) | (red << 16) | (green << 8) | blue;
				outIndex += height;
			}
			dstPixels[outIndex] = srcPixels[inIndex + width - 1];
			inIndex += width;
		}
	}

	private int clamp(int x, int a, int b) {
		return (x < a) ? a : (x > b) ? b : x;
	}

}
