package ru.quasatec.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A square convolution kernel for image filters: each channel of a pixel becomes the weighted sum
 * of its neighbours divided by Factor, plus Offset.
 */
public class ConvolutionMatrix {

	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 1;

	public ConvolutionMatrix(int size) {
		Matrix = new double[size][size];
	}

	public void applyConfig(double[][] config) {
		for (int y = 0; y < Matrix.length; y++) {
			for (int x = 0; x < Matrix.length; x++) {
				Matrix[y][x] = config[y][x];
			}
		}
	}

	/**
	 * Applies a 3x3 matrix to every pixel that has all eight neighbours; the border pixels keep
	 * their colours.
	 */
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] result = pixels.clone();

		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				double red = 0;
				double green = 0;
				double blue = 0;
				for (int j = 0; j < 3; j++) {
					for (int i = 0; i < 3; i++) {
						int pixel = pixels[(y + j - 1) * width + x + i - 1];
						red += Color.red(pixel) * matrix.Matrix[j][i];
						green += Color.green(pixel) * matrix.Matrix[j][i];
						blue += Color.blue(pixel) * matrix.Matrix[j][i];
					}
				}
				result[y * width + x] = Color.argb(Color.alpha(pixels[y * width + x]),
						channel(red, matrix), channel(green, matrix), channel(blue, matrix));
			}
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(result, 0, width, 0, 0, width, height);
		return output;
	}

	private static int channel(double sum, ConvolutionMatrix matrix) {
		int value = (int) (sum / matrix.Factor + matrix.Offset);
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
