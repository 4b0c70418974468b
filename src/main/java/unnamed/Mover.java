package unnamed;

class Mover {

    int x, y;
    int dirX = Integer.MAX_VALUE;
    int dirY = 65536;
    int speed;
    boolean active = true;
    int tick;
    ParticleSpawner spawner;

    public Mover(EffectManager manager, int x, int y, ParticleSpawner spawner) {
        this.spawner = spawner;
        if ((spawner == null) || (spawner.owner == null)) {
            // Coordinates are 16.16 fixed point. With a spawner that has an owner, the spawner's
            // position is subtracted.
            this.x = x << 16;
            this.y = y << 16;
        } else {
            this.x = (x << 16) - spawner.x;
            this.y = (y << 16) - spawner.y;
        }
    }

}
