/**
 * Provides animation services to application screens
 */
public class AnimationTicker implements Runnable {

    // internal members
    private Thread thread = null;
    /**
     * Receives onProgress on every tick and confirmStep when a sequence finishes; both are called
     * from the ticker thread, so it is set before configure starts running.
     */
    private ProgressListener target = null;

    // animation mode
    private int mode = 0;
    /**
     * Pause in milliseconds after each tick; it is skipped when confirmStep accepts a finished
     * step.
     */
    private int delayMs = 10;

    /**
     * Base increment per tick; modes scale it, for example 4*step or 2*step, per channel and
     * phase.
     */
    private int step = 8;
    /**
     * Set by configure and cleared by stop; while it is false, run waits on this object's monitor.
     */
    private boolean running = false;
    /**
     * Stage within a multi-stage mode. configure resets it to 0 and step() advances it; the last
     * stage makes step() report done.
     */
    private int phase = 0;
    /**
     * Selects which way the values move; most modes act only on 0 or 1 and leave values unchanged
     * for other numbers.
     */
    private int direction = 0;

    private final int channelCount = 2;

    /**
     * Per-channel limits set by configure; step() clamps values to them or to values derived from
     * them.
     */
    private int[] targets = {0, 0};
    /**
     * Current animated values returned by getValue and rewritten by initValues and step().
     */
    private int[] values = {0, 0};
    /**
     * Mode 3 stores the sign of movement here for channels 0 and 1, +1 rising and -1 falling.
     */
    private int[] velocities = {0, 0, 0, 0};

    /**
     * run keeps looping while this is false; an exception, such as InterruptedException from sleep
     * or wait, ends run.
     */
    private boolean stopped = false;

    public AnimationTicker() {
    }

    public void start() {
        // Each call starts another thread that executes run() on this object.
        thread = new Thread(this);
        thread.start();
    }

    public void setTarget(ProgressListener listener) {
        target = listener;
    }

    public synchronized void configure(int mode, int direction, int delay, int tickStep, int firstTarget, int secondTarget) {
        // Modes outside 0..7 are ignored and all state stays as it was.
        if (mode < 0 || (mode >= 8)) {
            return;
        }
        this.mode = mode;
        this.direction = direction;
        delayMs = delay;
        step = tickStep;
        targets[0] = firstTarget;
        targets[1] = secondTarget;

        phase = 0; //init
        running = true;
        // Must follow the assignments above, because initValues reads mode, direction and targets.
        initValues();

        //kick start thread
        notify();
    }

    /**
     * Only clears running: the thread finishes the current tick, then waits, and values keep their
     * last state.
     */
    public synchronized void stop() {
        running = false;
    }

    public int getValue(int channel) {
        // Only channels 0 and 1 exist; any other index reads as 0.
        if ((channel < 0) || (channel >= channelCount)) {
            return 0;
        }

        return values[channel];
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Each tick while running calls onProgress(mode), then step(). When step() reports done,
     * confirmStep decides: true loops at once without sleeping, false stops. Since phase stays at
     * its final value, the next tick reports done again in every mode except 3 and 6. confirmStep
     * is therefore asked every tick until it refuses or configure resets the state.
     */
    public void run() {
        try {
            while (!stopped) {
                if (running) {
                    target.onProgress(mode);

                    if (step()) {
                        // a confirmed step continues without pausing
                        if (target.confirmStep(mode, direction)) {
                            continue;
                        }
                        // After a refusal running is false, so the next loop pass waits for
                        // configure.
                        stop();
                    }

                    // pause between steps
                    Thread.sleep(delayMs);
                } else {
                    // wait for notification, unless configure ran since running was read
                    synchronized (this) {
                        if (!running) {
                            wait();
                        }
                    }
                }
            }
        } catch (Exception e) { // stopped
        }
    }

    private void initValues() {
        int channel;
        // Seeds the start values for the configured mode and direction, so each sequence starts
        // from the end it moves away from.
        switch (mode) {

            case 7:
            case 0:
                for (channel = 0; channel < channelCount; channel++) {
                    if (direction == 1) {
                        values[channel] = targets[channel];
                    } else if (direction == 0) {
                        // Direction 0 counts up from 1 rather than 0, which matches the 1 that
                        // direction 1 ends on in step().
                        values[channel] = 1;
                    }
                }
                break;

            case 1:
                if (direction == 1) {
                    values[0] = 0;
                } else if (direction == 0) {
                    // Mode 1 uses only channel 0, between 0 and 255: direction 0 falls from 255
                    // and direction 1 rises from 0.
                    values[0] = 255;
                }
                break;

            case 2:
            case 4:
                for (channel = 0; channel < channelCount; channel++) {
                    if (direction == 1) {
                        values[channel] = targets[channel];
                    } else if (direction == 0) {
                        values[channel] = 0;
                    }
                }
                break;

            case 3:
                for (channel = 0; channel < channelCount; channel++) {
                    values[channel] = 0;
                    // Mode 3 starts both channels at 0 and moving upward.
                    velocities[channel] = 1;
                }
                break;

            case 5:
                // A nonzero second target overrides the direction-based start value for mode 5.
                if (targets[1] != 0) {
                    values[0] = targets[1];
                } else {
                    if (direction == 0) {
                        values[0] = targets[0];
                    } else {
                        values[0] = 0;
                    }
                }
                break;

            case 6:
                // Mode 6 starts at 1; step() then toggles it.
                values[0] = 1;
                break;
        }
    }

    /**
     * Advances one tick and returns true once the sequence for the current mode is finished. It
     * shares the monitor with configure, so a reconfigure never lands in the middle of a tick.
     */
    private synchronized boolean step() {
        int limitsHit;
        boolean done = false;

        switch (mode) {

            case 7:
            case 0:
                // Direction 0 fills channel 0 to targets[0], then channel 1 to targets[1].
                // Example: mode 0, step 8, targets {100, 20}. Channel 0 goes 1, 33, 65, 97, then
                // 129 is clamped to 100 and phase becomes 1. Channel 1 goes 9, 17, then 25 is
                // clamped to 20 and phase becomes 2. The next tick reports done.
                if (direction == 0) {
                    if (phase == 0) {
                        if (mode == 0) {
                            values[0] += (step * 4);
                        } else {
                            values[0] += step;
                        }
                        if (values[0] > targets[0]) {
                            values[0] = targets[0];
                            phase = 1;
                        }
                    } else if (phase == 1) {
                        if (mode == 0) {
                            values[1] += step;
                        } else {
                            values[1] += (2 * step);
                        }
                        if (values[1] > targets[1]) {
                            values[1] = targets[1];
                            phase = 2;
                        }
                    } else if (phase == 2) {
                        done = true;
                    }
                }
                else if (direction == 1){
                    // Direction 1 empties in reverse order, channel 1 first and then channel 0.
                    // Mode 0 and mode 7 keep the same speed ratios as when filling.
                    if (phase == 0) {
                        if (mode == 0) {
                            values[1] -= step;
                        } else {
                            values[1] -= (2 * step);
                        }
                        if (values[1] < 0) {
                            values[1] = 1;
                            phase = 1;
                        }
                    } else if (phase == 1) {
                        if (mode == 0) {
                            values[0] -= 4 * step;
                        } else {
                            values[0] -= step;
                        }
                        if (values[0] < 0) {
                            values[0] = 1;
                            phase = 2;
                        }
                    } else {
                        done = true;
                    }
                }
                break;
                
            case 1:
                // Done on the same tick that clamps; for example step 8 from 0 reaches 256 on tick
                // 32, which is clamped to 255.
                if (direction == 1) {
                    values[0] += step;
                    if (values[0] > 255) {
                        values[0] = 255;
                        done = true;
                    }
                } else if (direction == 0) {
                    values[0] -= step;
                    if (values[0] < 0) {
                        values[0] = 0;
                        done = true;
                    }
                }
                break;

            case 2:
                // limitsHit counts channels that hit their limit this tick; a phase ends only when
                // both have.
                limitsHit = 0;
                if (direction == 0) {
                    if (phase == 0) {
                        for (int i = 0; i < channelCount; i++) {
                            values[i] += (4 * step);
                            // A channel that reached its limit on an earlier tick is pushed past
                            // it and clamped again, so it keeps counting toward limitsHit.
                            if (values[i] > targets[i]) {
                                values[i] = targets[i];
                                limitsHit++;
                            }
                        }
                        if (limitsHit >= channelCount) {
                            phase++;
                        }
                    } else if (phase == 1) {
                        for (int i = 0; i < channelCount; i++) {
                            values[i] += (2 * step);
                            // Direction 0 overshoots: it rises to the target, then to 4/3 of it,
                            // then falls back. For a target of 90 the peak is 120.
                            if (values[i] > (4 * targets[i] / 3)) {
                                values[i] = (4 * targets[i] / 3);
                                limitsHit++;
                            }
                        }
                        if (limitsHit >= channelCount) {
                            phase++;
                        }
                    } else if (phase == 2) {
                        for (int i = 0; i < channelCount; i++) {
                            values[i] -= (2 * step);
                            if (values[i] < targets[i]) {
                                values[i] = targets[i];
                                limitsHit++;
                            }
                        }
                        if (limitsHit >= channelCount) {
                            done = true;
                        }
                    }
                } else if (direction == 1) {
                    if (phase == 0) {
                        for (int i = 0; i < channelCount; i++) {
                            values[i] -= (step);
                            // Direction 1 first falls to 3/4 of the target, 67 for 90 after
                            // integer division, then falls faster to 0.
                            if (values[i] < (3 * targets[i] / 4)) {
                                values[i] = (3 * targets[i] / 4);
                                limitsHit++;
                            }
                        }
                        if (limitsHit >= channelCount) {
                            phase++;
                        }
                    } else if (phase == 1) {
                        for (int i = 0; i < channelCount; i++) {
                            values[i] -= (2 * step);
                            if (values[i] < 0) {
                                values[i] = 0;
                                limitsHit++;
                            }
                        }
                        if (limitsHit >= channelCount) {
                            done = true;
                        }
                    }
                }
                break;

            case 3:
                // Channel 0 moves at twice channel 1's speed. Example for channel 1 with step 8
                // and target 20: 0, 8, 16, then 24 is clamped to 20 and it reverses; 12, 4, then
                // -4 is clamped to 0 and it rises again. This mode never reports done.
                int[] speeds = {2 * step, step};
                for (int i = 0; i < channelCount; i++) {
                    values[i] += (velocities[i] * speeds[i]);
                    if (values[i] > targets[i]) {
                        values[i] = targets[i];
                        velocities[i] = -1;
                    }
                    if (values[i] < 0) {
                        values[i] = 0;
                        velocities[i] = 1;
                    }
                }
                break;

            case 4:
                // Only channel 0 moves; direction 1 counts down from the target set by initValues.
                // Done comes on the tick after the clamp.
                if (direction == 0) {
                    if (phase == 0) {
                        values[0] += step;
                        if (values[0] > targets[0]) {
                            values[0] = targets[0];
                            phase++;
                        }
                    } else if (phase == 1) {
                        done = true;
                    }
                } else if (direction == 1) {
                    if (phase == 0) {
                        values[0] -= step;
                        if (values[0] < 0) {
                            values[0] = 0;
                            phase++;
                        }
                    } else if (phase == 1) {
                        done = true;
                    }
                }
                break;

            case 5:
                // Direction 0 falls to 0; every other direction value rises to targets[0].
                if (direction == 0) {
                    if (phase == 0) {
                        values[0] -= step;
                        if (values[0] < 0) {
                            values[0] = 0;
                            phase++;
                        }
                    } else if (phase == 1) {
                        done = true;
                    }
                } else {
                    if (phase == 0) {
                        values[0] += step;
                        if (values[0] > targets[0]) {
                            values[0] = targets[0];
                            phase++;
                        }
                    } else if (phase == 1) {
                        done = true;
                    }

                }
                break;

            case 6:
                // Toggles channel 0 between 0 and 1 on every tick; mode 6 never reports done.
                values[0] = (values[0] == 0) ? 1 : 0;
                break;
        }
        return done;
    }

}
