/*
 * Plays a short one-shot animation from GameCanvas.blastImages. start places it centred on a
 * point, update steps its frames every second tick while moving it down 5 pixels, and draw shows
 * it only while idle is 0. The kind picks the first image: 1 uses 0, 2 and 3 use 4, and any other
 * kind uses 9.
 */
import javax.microedition.lcdui.Graphics;

// 短暂播放的帧动画特效，播放完毕后回到空闲状态
public final class RisingEffect {
    private int posX;
    private int posY;
    private byte kind;
    private byte frame;
    private int timer;
    public byte idle = 1;
    private byte imageBase;

    public RisingEffect(final byte kind) {
        this.kind = kind;
        if (kind == 1) {
            imageBase = 0;
        } else if (kind == 2 || kind == 3) {
            imageBase = 4;
        } else {
            imageBase = 9;
        }
    }

    public final void draw(final Graphics graphics) {
        if (idle == 0) {
            // Kind 3 draws six copies in a spread pattern. Two of them use the images from index 0
            // in place of imageBase.
            if (kind == 3) {
                graphics.drawImage(GameCanvas.blastImages[imageBase + frame], posX, posY, 0);
                graphics.drawImage(GameCanvas.blastImages[imageBase + frame], posX + 40, posY + 20, 0);
                graphics.drawImage(GameCanvas.blastImages[imageBase + frame], posX + 20, posY + 40, 0);
                graphics.drawImage(GameCanvas.blastImages[0 + frame], posX + 60, posY + 20, 0);
                graphics.drawImage(GameCanvas.blastImages[imageBase + frame], posX + 90, posY, 0);
                graphics.drawImage(GameCanvas.blastImages[0 + frame], posX + 90, posY + 50, 0);
            } else {
                graphics.drawImage(GameCanvas.blastImages[imageBase + frame], posX, posY, 0);
            }
        }
    }

    // 只有这个未被启用时才能 start 指定特效
    public final void start(int x, final int y) {
        if (idle != 0) {
            this.idle = 0;
            this.frame = 0;
            this.timer = 0;

            // Centres the effect using the size of the first frame. A 30-pixel-wide image started
            // at x = 100 gives posX 85.
            this.posX = x - (GameCanvas.blastImages[imageBase].getWidth() / 2);
            this.posY = y - (GameCanvas.blastImages[imageBase].getHeight() / 2);
        } else {
            return;
        }
    }

    public final void update() {
        this.timer++;
        // The timer runs 0 to 100 and then drops to 0. Both 100 and 0 are even, so frames advance
        // on two updates in a row at the wrap.
        if (this.timer > 100) {
            this.timer = 0;
        }
        // The timer counts even while idle, so after start the first frame step falls on the first
        // or the second update.
        if (idle == 0) {
            switch (kind) {
                case 0:
                case 2:
                case 3: {
                    // Kinds 0, 2 and 3 show frames 0 to 4, going idle when the count reaches 5.
                    // Their downward move happens on every update.
                    if (this.timer % 2 == 0) {
                        this.frame++;
                        if (this.frame == 5) {
                            this.frame = 0;
                            idle = 1;
                        }
                    }
                    this.posY += 5;
                    return;
                }
                case 1: {
                    // Kind 1 has four frames and moves down only on the updates that advance a
                    // frame.
                    if (this.timer % 2 == 0) {
                        this.frame++;
                        if (this.frame == 4) {
                            idle = 1;
                            this.frame = 0;
                        }
                        this.posY += 5;
                    }
                    break;
                }
            }
        }
    }
}
