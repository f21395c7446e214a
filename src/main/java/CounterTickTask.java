import java.util.TimerTask;

final class CounterTickTask extends TimerTask {
    private final LionRunCanvas owner;

    CounterTickTask(LionRunCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!((GameScreen) this.owner).suspended && ((GameScreen) this.owner).state == 1) {
            ((GameScreen) this.owner).dirty++;
        }
    }
}
