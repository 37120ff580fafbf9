import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the sixth main menu item: a screen with the descriptor's label and link.
// Descriptor: Popup-Label (Popup-Label-<language> per language) and Popup-URL.

final class Popup extends Canvas {

	private AppMain app;
	private int acceptKey;
	private int backKey;
	private Font font;
	private int margin;
	private int padding;
	private int border;
	private int spacing;
	private String label;
	private String url;
	private Canvas previous;

	// returns the menu label for the language, else the default label; null when there is none
	static String getMenuLabel(AppMain app, String language) {
		String result = null;
		if (language != null)
			result = app.getAppProperty("Popup-Label-" + language);
		if (result == null)
			result = app.getAppProperty("Popup-Label");
		return result;
	} // end getMenuLabel

	Popup(AppMain app, int acceptKey, int backKey, int fontSize, int margin,
			int padding, int border, int spacing, String language) {
		this.app = app;
		this.acceptKey = acceptKey;
		this.backKey = backKey;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		this.margin = margin;
		this.padding = padding;
		this.border = border;
		this.spacing = spacing;
		label = getMenuLabel(app, language);
		url = app.getAppProperty("Popup-URL");
		setFullScreenMode(true);
	} // end Popup

	final void show(Canvas canvas) {
		previous = canvas;
		Display.getDisplay(app).setCurrent(this);
	} // end show

	protected final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// frame of border pixels, margin pixels inside the screen
		g.setColor(0xffffff);
		g.fillRect(margin, margin, width - 2 * margin, height - 2 * margin);
		g.setColor(0);
		g.fillRect(margin + border, margin + border, width - 2 * (margin + border),
				height - 2 * (margin + border));
		g.setFont(font);
		g.setColor(0xffffff);
		int y = margin + border + padding;
		g.drawString(label, width / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += font.getHeight() + spacing;
		if (url != null)
			g.drawString(url, width / 2, y, Graphics.TOP | Graphics.HCENTER);
	} // end paint

	protected final void keyPressed(int keyCode) {
		if (keyCode == acceptKey) {
			try {
				app.platformRequest(url);
			} // end try
			catch (Exception e) {
			} // end catch
		} // end if
		else if (keyCode == backKey)
			Display.getDisplay(app).setCurrent(previous);
	} // end keyPressed
} // end class Popup
