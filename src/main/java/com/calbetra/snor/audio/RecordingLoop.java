package com.calbetra.snor.audio;

public abstract class RecordingLoop implements Runnable {

    // Utilizing latch as simple signaling technique.
    private boolean running = false;
    /**
     * running set to true means a stop was requested; it is read and written only under this lock.
     */
    private final Object lock = new Object();

    // Implemented by subclasses.
    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onStep();

    // Requests the loop to stop.
    public void stop() {
        synchronized (this.lock) {
            this.running = true;
        }
    }

    @Override
    public void run() {

        // onStart, every onStep and onStop run on the thread that calls run.
        this.onStart();

        // Periodically import chunks of audio data and process them.
        for (; ; ) {

            synchronized (this.lock) {

                if (this.running) {
                    this.onStop();
                    return;
                }
            }

            // Runs outside the lock, so stop() never waits for a read; a stop takes effect after
            // the current step.
            this.onStep();
        }
    }
}
