/**
 * Receives the ticks of a RepeatTask: one call each time its delay runs out.
 */
public interface Countable {
    /**
     * @param id the id that the task was started with (a key code or a timer id)
     */
    public void onTick(int id);
}
