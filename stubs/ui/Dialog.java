package ui;

import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for a carrier's SMS billing SDK dialog (outside code). It shows the offer text over
 * the background it was given and pages through it, but it answers unpaid: confirm completes no
 * purchase and isDone() stays false. Only a test's own call to setPaid(true) marks it paid; no
 * start option, setting, system property, file or date does.
 */
public class Dialog {
    public interface Callback {
        void onConfirm();
        void onCancel();
    }

    private final int width;
    private final int height;
    private final String text;
    private final Image background;
    private Vector<String> lines;
    private int perPage = 1;
    private int top;
    private boolean paid;
    private boolean done;

    // The game always passes false for flag and nothing shows its meaning; it and midlet are unused.
    public Dialog(int width, int height, String text, boolean flag, Image background, MIDlet midlet) {
        this.width = width;
        this.height = height;
        this.text = text == null ? "" : text;
        this.background = background;
    }

    public void paint(Graphics g) {
        Font font = g.getFont();
        if (lines == null) {
            lines = wrap(font);
            perPage = Math.max(1, height / font.getHeight());
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < perPage && top + i < lines.size(); i++) {
            g.drawString(lines.elementAt(top + i), 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Greedy wrap by character, so text without spaces wraps too; '\n' always breaks.
    private Vector<String> wrap(Font font) {
        Vector<String> out = new Vector<String>();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = font.charWidth(c);
            if (c == '\n' || (lineWidth + w > width && line.length() > 0)) {
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (c != '\n') {
                line.append(c);
                lineWidth += w;
            }
        }
        if (line.length() > 0) {
            out.addElement(line.toString());
        }
        return out;
    }

    public void previous() {
        top = Math.max(0, top - perPage);
    }

    public void next() {
        if (lines != null && top + perPage < lines.size()) {
            top += perPage;
        }
    }

    public void setCancel(Callback c) {
        c.onCancel();
    }

    // Unpaid, confirm does nothing; only once a test has called setPaid(true) does it complete.
    public void setConfirm(Callback c) {
        if (paid) {
            done = true;
            c.onConfirm();
        }
    }

    public boolean isDone() {
        return done;
    }

    // For a test's own call only (reached via the canvas's dialog field).
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
