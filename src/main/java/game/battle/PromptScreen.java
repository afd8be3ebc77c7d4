/*
 * Full-screen prompt widget that fills a background colour and then shows one of three things: a
 * still image held for a number of release calls, a sprite animation played up to its last frame,
 * or a yes/no question about turning music on. The static setters choose what is shown. Mode,
 * image, sprite and origin are static, so every instance shows the same prompt. release drives the
 * image countdown and the animation, update reads the music answer, and each path ends by calling
 * listener.onPointer with this widget's index.
 */
package game.battle;

import com.basic.Flags;
import com.basic.GameScreen;
import com.basic.Sprite;
import com.basic.Widget;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class PromptScreen extends Widget {
    /**
     * Selects what paint and release handle: 0 is background only, 1 is an image, 2 is a sprite
     * animation and 3 is the music question.
     */
    private static byte imgMode;
    private static short animTicks;
    private static byte animFrameCount;
    private static short originX;
    private static short originY;
    public static Image img;
    public static Sprite aniContent;
    private short red;
    private short green;
    private short blue;

    public PromptScreen(int width, int height) {
        super(width, height);
    }

    public static void setImage(Image image, int x, int y, int ticks) {
        imgMode = 1;
        img = image;
        originX = (short) x;
        originY = (short) y;
        animTicks = (short) ticks;
        // A null image falls back to mode 0, so paint shows only the background and release never
        // notifies the listener.
        if (image == null) {
            imgMode = 0;
        }
    }
    public static void showMusicPrompt() {
        imgMode= 3;
    }

    public static void setContent(Sprite sprite, int x, int y) {
        aniContent = sprite;
        originX = (short) x;
        originY = (short) y;
        if (sprite != null) {
            // Index of the sequence's last frame: a six-frame sequence gives 5, and release
            // notifies the listener once getFrameIndex reaches 5.
            animFrameCount = (byte) (aniContent.getSequenceLength() - 1);
        }
        imgMode = 2;

        if (sprite == null) {
            imgMode = 0;
        }
    }

    public final void setBackgroundColor(int red, int green, int blue) {
        this.red = (short) red;
        this.green = (short) green;
        this.blue = (short) blue;
    }

    @Override
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.getInstance().getScreenWidth(), GameScreen.getInstance().getScreenHeight());

        // The three setBackgroundColor values are passed straight to setColor for the background
        // fill.
        g.setColorRGB(red, green, blue);
        g.fillRect(0, 0, GameScreen.getInstance().getScreenWidth(), GameScreen.getInstance().getScreenHeight());

        if (imgMode == 1) {
            g.drawImage(img, originX, originY, 9);
        } else if (imgMode == 2) {
            aniContent.drawFrame(g, originX, originY, originY);
        }else if(imgMode == 3){
               g.setColor(0xffffff);
               g.drawString("是否开启音乐",GameScreen.getInstance().getScreenWidth()/2,GameScreen.getInstance().getScreenHeight()/2,33);
               g.drawString("是",5,GameScreen.getInstance().getScreenHeight()-5,34);
               g.drawString("否",GameScreen.getInstance().getScreenWidth()-5,GameScreen.getInstance().getScreenHeight()-5,36);
        }
    }

    @Override
    public final void update() {
       if(imgMode == 3){
          // Either answer sets GameScreen.volume (50 for yes, 0 for no) and notifies the listener;
          // while neither flag is set the question stays up.
          if(Flags.consume(262144)){//开启音乐
             GameScreen.volume=50;
              listener.onPointer(index,0,0);
          }else if(Flags.consume(524288)){//不开启
              GameScreen.volume=0;
              listener.onPointer(index,0,0);
          }
       }
    }

    @Override
    public final void release() {
        if (imgMode == 1) {
            // The image stays for ticks + 1 calls to release before the listener is notified.
            animTicks--;
            if (animTicks < 0) {
                listener.onPointer(index, 0, 0);
            }
        } else if (imgMode == 2) {
            aniContent.update();
            if (aniContent.getFrameIndex() >= animFrameCount) {
                listener.onPointer(index, 0, 0);
            }
        }
    }

    @Override
    public final void onHidden() {

    }
}
