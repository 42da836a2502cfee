import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or font of the game. The art is missing: every frame is a blank placeholder,
 * and text is drawn with the device font in the colour of the selected palette.
 */
public final class GameSprite {

    public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Image BLANK = Image.createRGBImage(new int[1], 1, 1, true);

    public Image[] imageData = {BLANK};
    int[] colors = {0x000000, 0x202020, 0xC02000, 0x102A60, 0x707070, 0x006000, 0x600060, 0x604000};
    int palette;

    public void setPalette(int p) {
        palette = p;
    }

    public void buildPalette(int p, int source, boolean random) {
        colors[p] = random ? GameEngine.random.nextInt() & 0xFFFFFF : colors[source];
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        g.drawImage(imageData[0], x, y, 20);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // The game's anchors may center vertically; the device font takes top or bottom only
        if ((anchor & 2) != 0) {
            y -= FONT.getHeight() / 2;
        }
        g.setFont(FONT);
        g.setColor(colors[palette]);
        g.drawString(s, x, y, ((anchor & 8) != 0 ? 8 : (anchor & 1) != 0 ? 1 : 4) | ((anchor & 32) != 0 ? 32 : 16));
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    public void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawString(g, String.valueOf(n), x, y, anchor);
    }

    public void measureString(String s) {
        GameUtil.textWidth = FONT.stringWidth(s);
    }

    /**
     * Draws s wrapped to the box of width w and height h centered on (x, y); "|" breaks a line.
     * Text taller than the box starts at its top and moves up by scroll.
     * Returns how many pixels of text are left below the box (> 0 while there is more to scroll).
     */
    public int drawWrapped(Graphics g, String s, int x, int y, int w, int h, int scroll, boolean centered) {
        Vector lines = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int cut = -1;
            while (end < s.length() && s.charAt(end) != '|' && FONT.substringWidth(s, start, end - start + 1) <= w) {
                if (s.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) != '|' && cut > start) {
                end = cut;
            }
            lines.addElement(s.substring(start, end));
            start = end < s.length() && (s.charAt(end) == '|' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        int lineHeight = FONT.getHeight();
        int total = lines.size() * lineHeight;
        int top = total <= h ? y - total / 2 : y - h / 2 - scroll;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x - w / 2, y - h / 2, w, h);
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), centered ? x : x - w / 2, top + i * lineHeight, centered ? 17 : 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return total - h - scroll;
    }
}
