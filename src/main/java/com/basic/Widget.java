/*
 * Base for drawable items that subclasses paint, update and release. render picks the work from
 * state: it paints when state is 1 (the default), calls onHidden when it is 0, and does nothing
 * for other values.
 */
package com.basic;

import javax.microedition.graphics.Graphics;

/**
 * Each widget keeps the width and height it was made with.
 */
public abstract class Widget {
    public short width;
    private short height;
    public byte zOrder;
    public byte state = 1;
    public boolean visible;
    public boolean active;
    public boolean focusable;
    protected int index;
    protected PointerListener listener;

    /**
     * Width and height are cut down to short, and a new widget starts visible, active and
     * focusable.
     */
    public Widget(int w, int h) {
        System.out.println("h = " + h);
        this.visible = true;
        this.active = true;
        this.focusable = true;
        width = (short) w;
        height = (short) h;
    }

    public void move(float dx, float dy) {
    }

    public final void setListener(PointerListener listener) {
        this.listener = listener;
    }

    public abstract void paint(Graphics g);

    public abstract void update();

    public final void render(Graphics g) {
        switch (this.state) {
            case 0:
                this.onHidden();
                break;
            case 1:
                this.paint(g);
        }
    }

    public abstract void release();

    public final void setIndex(int index) {
        this.index = index;
    }

    public abstract void onHidden();
}
