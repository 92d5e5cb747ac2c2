/*
 * Immutable transition settings that hold only a duration in ms; the constructor is
 * package-private, so code outside the package gets one from DEFAULT or from the builder.
 */
package com.evbetia.player.ui.transition;

/**
 * Transition settings; built through {@link #from()}.
 */
public class TransitionConf {

    public static final TransitionConf DEFAULT = new TransitionConf(1000);

    /** duration in ms */
    public final long duration;

    TransitionConf(long duration) {
        this.duration = duration;
    }

    /**
     * A builder starting from this configuration.
     */
    public Builder from() {
        return new Builder(duration);
    }

    public static class Builder {
        private long duration;

        Builder(long duration) {
            this.duration = duration;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Makes a new instance, so DEFAULT.from().setDuration(500).build() gives a 500 ms conf
         * while DEFAULT keeps 1000.
         */
        public TransitionConf build() {
            return new TransitionConf(duration);
        }
    }
}
