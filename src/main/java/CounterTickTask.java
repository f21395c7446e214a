/*
 * On each timer tick, increments the owner canvas's dirty counter, but only while it is
 * unsuspended and in state 1.
 */
import java.util.TimerTask;

final class CounterTickTask extends TimerTask {
    private final LionRunCanvas owner;

    CounterTickTask(LionRunCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // Ticks that fail this check are dropped, not counted later.
        if (!this.owner.suspended && this.owner.state == 1) {
            this.owner.dirty++;
        }
    }
}
