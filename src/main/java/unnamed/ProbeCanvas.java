package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ProbeCanvas extends Canvas {

	public ProbeCanvas() {
		// Full-screen mode is switched on before the size is read, so the stored width and height
		// cover the whole display.
		UIManager.setPointerEvents(hasPointerEvents());
		setFullScreenMode(true);
		UIManager.setWidth(getWidth());
		UIManager.setHeight(getHeight());
	}

	/*
	 * (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(Graphics g) {
		// Only used to query the display's properties.
	}
}
