/*
 * Base actor that ties a Sprite to a BattleScene and holds position, speed, facing and animation
 * fields for subclasses. Each update advances a loaded sprite and applies any queued animation,
 * while the draw methods do nothing until a sprite is set.
 */
package app.item;

import com.basic.Sprite;
import game.battle.BattleScene;

public class SpriteActor {
    public BattleScene game;
    public Sprite sprite;
    public short boundsX;
    public short boundsY;
    public short hitWidth = 20;
    /**
     * Computed once from the initializer above: 20 / 2 gives 10.
     */
    public short hitHeight = (short)(hitWidth / 2);
    public short index;
    public byte state;
    public byte facing;
    public byte layer;
    public short anchorX;
    public short anchorY;
    public byte currentAnim = -1;
    public boolean dead;
    public byte frame;
    public short offsetX;
    public short offsetY;
    public boolean paused;
    public boolean enabled = true;
    public byte idleFrame = 6;
    public byte attackFrame = 6;
    public short moveAnim = -1;
    public byte pendingAnim = -1;
    public short maxSpeed;
    public short speedX;
    public short speedY;
    public byte baseOffset;
    public boolean useExtendedMove;
    public boolean visible;
    public int lifetime;

    public SpriteActor(BattleScene bs) {
        game = bs;
    }

    public void update() {
        if (sprite != null && sprite.loaded) {
            sprite.update();
            // A pending animation waits until tickRepeat returns true, then replaces the current
            // sequence and the queue is cleared.
            if (pendingAnim != -1) {
                if (sprite.tickRepeat()) {
                    sprite.setSequence(pendingAnim);
                    pendingAnim = -1;
                }
            }
        }
    }

    public void playAnim(int anim) {
        // An index past the sequence count is printed and ignored, leaving the current sequence
        // playing.
        if (anim >= sprite.getSequenceCount()) {
            System.out.println("动作设置错误  " + this + " " + anim);
            return;
        }
        sprite.setSequence(anim);
    }

    public final void setAnchor(int x, int y) {
        anchorX = (short)x;
        anchorY = (short)y;
    }

    public void playAnimAt(int x, int y, int anchor) {
        if (sprite != null) {
            sprite.drawAt(x, y, anchor);
        }
    }

    public void moveTo(int x, int y) {
        if (sprite != null) {
            // baseOffset shifts y in both branches; with useExtendedMove, moveAnim is passed as
            // drawAt's third argument.
            if (useExtendedMove) {
                sprite.drawAt(x, baseOffset + y, moveAnim);
            } else {
                sprite.drawWithAnchor(x, baseOffset + y);
            }
        }
    }
}
