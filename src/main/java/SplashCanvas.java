/*
 * Shows a splash screen that slides a title from the left edge to the centre, then drops a logo
 * from the top and bounces it with shrinking rebounds, before handing the display to the next
 * canvas. A five-second timer and any key press both call dismiss, which switches screens and
 * nulls the timer; the animation thread stops once it sees that null timer.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    private Display display;
    private Canvas nextCanvas;
    private Timer timer;
    private Image splashImage;
    private Image logoImage;
    private int textX = 0;
    private int logoY = 0;

    public SplashCanvas(Display display, Canvas nextCanvas) {
        this.display = display;
        this.nextCanvas = nextCanvas;
        try {
            splashImage = Image.createImage("/res/splash.png");
            logoImage = Image.createImage("/res/lyx.png");
        } catch (IOException ioe) {
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                dismiss();
            }
        }, 5000);
        new Thread(this).start();
    }

    protected void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);

        //paint image
        graphics.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setColor(0x0000aa);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawImage(logoImage, width / 2, logoY, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("Fun of Sum", textX, height / 2 + splashImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    /**
     * Dismisses the splash screen.
     */
    final synchronized void dismiss() {
        display.setCurrent(nextCanvas);
        // The null check lets both the timer and a key press call dismiss without cancelling
        // twice; the null timer also ends the animation loops.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void run() {
        int half = getWidth() / 2;
        int step = 1;
        textX = 0;
        // The step grows by one each frame, so textX follows 0, 1, 3, 6, 10 and so on; with width
        // 240 it reaches exactly 120 after fifteen frames.
        while (textX < half && timer != null) {
            repaint();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
            textX += step++;
        }
        textX = half;
        repaint();

        // The target puts the logo's bottom edge on the top edge of the centred splash image.
        half = getHeight() / 2 - splashImage.getHeight() / 2;

        step = 2;
        logoY = 0;
        // k doubles after each rebound, so rebounds rise half/3, half/6, half/12 and half/24; at k
        // = 48 the last drop ends the loop.
        int k = 3;
        while (timer != null) {
            while (logoY < half && timer != null) {
                repaint();
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
                logoY += step++;
            }
            logoY = half;
            repaint();
            if (k > 30) {
                break;
            }
            while (logoY > half - half / k && timer != null) {
                repaint();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                logoY -= step--;
            }
            logoY = half - half / k;
            repaint();
            k *= 2;
        }
    }
}
