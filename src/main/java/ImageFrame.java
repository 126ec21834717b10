/*
 * Holds an image together with its drawing offset. The image is built from ARGB pixel data with
 * alpha processing and stays null when data is null.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrame {
	public int offsetX = 0;
	public int offsetY = 0;
	public Image image = null;

	public ImageFrame(int offsetX, int offsetY, int width, int height,
			int[] data) {
		image = null;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if (data != null) {
			image = Image.createRGBImage(data, width, height, true);
		}
	}

}
