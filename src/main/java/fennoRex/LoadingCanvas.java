/*
 * Full-screen canvas that draws a boot progress bar whose fill is midlet.step times 40 px,
 * reaching the 200 px outline at step 5. Each paint calls advanceStep, so loading progresses one
 * step per repaint.
 */
package fennoRex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {
    private PMIDlet midlet;

    public LoadingCanvas(PMIDlet game) {
        setFullScreenMode(true);
        this.midlet = game;
        System.out.println("preview instanciado");
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int x = 20;
        int y = 160;
        int height = 7;
        int maxWidth = 200;
        int segmentWidth = 40;
        g.setColor(0xAAAAAA);
        g.fillRect(x, y, segmentWidth * this.midlet.step, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, maxWidth, height);
        g.drawString("BITRIX GOLD", 120, 80, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xCCCCCC);
        g.drawString("LOADING...", 120, 240, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 320, 240, 320);
        g.setColor(0);
        g.fillRect(0, 320, 240, 320);
        g.setClip(0, 0, 240, 50);
        this.midlet.advanceStep();
    }
}
