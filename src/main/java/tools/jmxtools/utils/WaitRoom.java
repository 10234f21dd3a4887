/*
 * Parks the calling thread indefinitely on a monitor shared by all instances; interruption ends
 * it.
 */
package tools.jmxtools.utils;

public class WaitRoom {
    private static Object lock = new Object();

    public void sleepForEver() throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

}
