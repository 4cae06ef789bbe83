/*
 * Contract for objects that are advanced by elapsed time through updateScreen and whose paused
 * flag can be set and read.
 */
package app.cache;

public interface Timed {

    public void updateScreen(long time);
    public void setPaused(boolean paused);
    public boolean isPaused();

}
