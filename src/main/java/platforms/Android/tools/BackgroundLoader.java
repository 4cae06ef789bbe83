/*
 * Runnable that decodes the given texture's bitmap, stores it in the static Texture.uploadBitmap
 * field, and turns an IOException into a RuntimeException.
 */
package platforms.Android.tools;

import java.io.IOException;

class BackgroundLoader implements Runnable {
	final Texture texture;

	BackgroundLoader(Texture inTex) {
		texture = inTex;
	}

	@Override
	public void run() {
		try {
			Texture.uploadBitmap = texture.decodeBitmap();
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}
}
