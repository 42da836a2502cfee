import javax.microedition.lcdui.Graphics;

/**
 * A spark of the rating screen: a frame of sprites[1] in its own palette, thrown up from a point.
 */
public final class ParticleSprite {

    public boolean idle = true;
    int kind;
    int palette;
    int x;
    int y;
    int dx;
    int dy;
    int life;

    public ParticleSprite(int kind, int palette) {
        this.kind = kind;
        this.palette = palette;
    }

    public void spawn(int x, int y, boolean big) {
        this.x = x;
        this.y = y;
        dx = GameEngine.random.nextInt() % 5;
        dy = -2 - (GameEngine.random.nextInt() & 3);
        life = big ? 30 : 15;
        idle = false;
    }

    public void update() {
        x += dx;
        y += dy++;
        if (--life <= 0 || x < 0 || x > 240 || y < 0 || y > 320) {
            idle = true;
        }
    }

    public void paint(Graphics g) {
        if (!idle) {
            GameEngine.sprites[1].setPalette(palette);
            GameEngine.sprites[1].paintFrame(g, kind, x, y, 0, 0, 0);
        }
    }
}
