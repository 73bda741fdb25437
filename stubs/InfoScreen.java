import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the maker's promotion screen, which is not rebuilt here. It shows the
 * text it was given, word-wrapped on a blank screen, until select or back is pressed. Everything
 * is static and nothing here reads the packs.
 */
final class InfoScreen {
    private static MIDlet midlet;
    private static Display display;
    private static int width;
    private static int height;
    private static String text = "";

    /**
     * Stores the MIDlet, its Display and the screen size. Runs before any pack is opened.
     */
    static void init(MIDlet m, Display d, int w, int h) {
        midlet = m;
        display = d;
        width = w;
        height = h;
    }

    static boolean hasExtraMenu() {
        return true;
    }

    static int extraMenuType() {
        return 0;
    }

    static void setText(String s) {
        text = s == null ? "" : s;
    }

    /**
     * Paints the whole screen: a black background and the text in white, word-wrapped to the
     * width and broken at '\n'. A word wider than the screen gets a line of its own.
     */
    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int y = 4;
        String line = "";
        int i = 0;
        while (i <= text.length()) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                g.drawString(line, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
                line = "";
                i++;
            } else if (c == ' ') {
                i++;
            } else {
                int end = i;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                    end++;
                }
                String word = text.substring(i, end);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width - 8) {
                    g.drawString(line, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    y += font.getHeight();
                    line = word;
                } else {
                    line = joined;
                }
                i = end;
            }
        }
    }

    /**
     * Returns true when the screen is finished: on select (25) or back (26).
     */
    static boolean handleKey(byte action) {
        return action == 25 || action == 26;
    }
}
