package com.mivorio.dev230101.app298732;

/**
 * Runs a toggle, such as showing or hiding an indicator, each time it is run.
 */
final class BlinkRunner implements Runnable {
    /**
     * Run once for each run call, and never by the constructor.
     */
    private final Runnable toggle;

    BlinkRunner(Runnable toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run() {
        toggle.run();
    }
}
