/** Background task that increments progress bar to 99%. */
public final class ProgressTicker implements Runnable {
    private final ProgressScreen owner;

    public ProgressTicker(ProgressScreen owner) {
        this.owner = owner;
    }

    /**
     * Adds one to the gauge every 200 ms until it reads 99; starting from 0 that is 99 steps,
     * about 20 seconds. An interrupt only prints its trace, and the loop keeps going.
     */
    public final void run() {
        while (owner.getGauge().getValue() < 99) {
            owner.getGauge().setValue(owner.getGauge().getValue() + 1);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
