package unnamed;

class Mover {

    int x, y;
    int limit = Integer.MAX_VALUE;
    int scale = 65536;
    int speed;
    boolean active = true;
    int tick;
    ParticleSpawner anchor;

    public Mover(EffectManager manager, int x, int y, ParticleSpawner spawner) {
        this.anchor = spawner;
        if ((spawner == null) || (spawner.anchor2 == null)) {
            // Coordinates are 16.16 fixed point. With an anchored spawner, its anchor offset is
            // subtracted.
            this.x = x << 16;
            this.y = y << 16;
        } else {
            this.x = (x << 16) - spawner.x;
            this.y = (y << 16) - spawner.y;
        }
    }

}
