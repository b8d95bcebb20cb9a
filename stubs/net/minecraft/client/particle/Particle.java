// Stand-in for Minecraft 26.2's Particle: lives 20 ticks and does its work when ticked and when extracted.
package net.minecraft.client.particle;

import standin.game.Work;

public class Particle {
    private final int work;
    private int age;

    public Particle(int work) {
        this.work = work;
    }

    /** Ticks the particle; false once it has died. */
    public boolean tick() {
        Work.spin(work);
        // Fixed 20-tick life here; real particles draw a random lifetime.
        return ++age < 20;
    }

    public void extract() {
        Work.spin(work);
    }
}
