package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start-up progress screen: the logo, a status message (such as
 * "Contacting Server...") and a percentage bar whose marker moves while the
 * app waits for the server.
 */
public final class ProgressScreen extends Screen {

	/** Logo over the message; may be null. */
	private final Image logo = ImageLoader.loadAppImage("/logo.png", true);

	/** Status message. */
	private String message = "";

	/** Progress, 0..100. */
	private int percent;

	/** Animation step of the moving marker. */
	private int tick;

	/** Drives the animation while the screen is up. */
	private Timer timer;

	public final void setMessage(String msg) {
		message = (msg == null) ? "" : msg;
		fullScreen();
	}

	/** Sets the progress in percent and the message. */
	public final void update(int progress, String msg) {
		// Out-of-range values are clamped, so 150 gives 100 and -5 gives 0.
		percent = Math.max(0, Math.min(100, progress));
		setMessage(msg);
	}

	public final void show() {
		super.show();
		// A repeated show keeps the running timer and does not start a second one.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					tick++;
					fullScreen();
				}
			}, 200L, 200L);
		}
	}

	/** Stops the animation; the screen shown next takes over the display. */
	public final void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Called when another screen takes the display. */
	public final void onHide() {
		// The timer is stopped first so its task no longer repaints this screen once another takes
		// the display.
		dismiss();
		super.onHide();
	}

	protected final void paintContent(Graphics g) {
		Theme theme = UIManager.getRenderer();
		Font font = theme.getFont();
		int w = getScreenWidth();
		int h = getContentHeight();
		int barW = w * 3 / 4;
		int barH = font.getHeight() / 2 + 2;
		int barX = (w - barW) / 2;
		int logoH = (logo == null) ? 0 : logo.getHeight() + 8;
		// Centres the logo, the message, the 6-pixel gap and the bar as one block in the content
		// height.
		int y = (h - (logoH + font.getHeight() + 6 + barH)) / 2;

		if (logo != null) {
			g.drawImage(logo, w / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += logoH;
		}
		g.setFont(font);
		g.setColor(theme.getContentColor());
		g.drawString(SoftKeys.truncateToWidth(message, font, w - 4), w / 2,
				y, Graphics.HCENTER | Graphics.TOP);
		y += font.getHeight() + 6;

		// the bar: filled up to the percentage, a marker sweeps the rest
		g.setColor(theme.getAccentColor());
		// The fill width truncates, e.g. a 120-pixel bar at 33 percent fills 39 pixels.
		g.fillRect(barX, y, barW * percent / 100, barH);
		int free = barW - barW * percent / 100;
		int mark = barH * 2;
		// No marker once the timer has stopped or when the unfilled part is no wider than the
		// marker; this also keeps the modulus below above zero.
		if (timer != null && free > mark) {
			// The marker starts where the fill ends and wraps inside the free part, so it never
			// passes the bar's end; e.g. free 60 and mark 20 give offsets 0, 4, ... 36.
			int mx = barX + barW - free + (tick * 4) % (free - mark);
			g.fillRect(mx, y + 2, mark, barH - 4);
		}
		g.setColor(theme.getBorderColor());
		g.drawRect(barX, y, barW, barH);
	}
}
