// Part of the stand-in game (not the mod): the real work a thing in the world does, as busy time on the clock.
package standin.game;

public final class Work {
    private Work() {}

    public static void spin(long micros) {
        if (micros <= 0) return;
        long end = System.nanoTime() + micros * 1000;
        while (System.nanoTime() < end) Thread.onSpinWait();
    }
}
