/*
 * Covers three helpers. It checks the object-name builder taken from the Guice module, checks the
 * RMI service URL builder, and checks that WaitRoom blocks until its thread is interrupted, using
 * a helper thread that records what ends the wait.
 */
package tools.jmxtools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import tools.jmxtools.guicemodule.MBeanRmiDeployModule;

class UtilsTest {

    @Test
    void objectNameIsBuiltInDomainAndRejectsMalformedType() {
        JmxObjectNameBuilder builder = Guice.createInjector(new MBeanRmiDeployModule())
                .getInstance(JmxObjectNameBuilder.class);
        // The type key comes from a class's simple name or from a given string; a comma separates
        // key properties in an ObjectName, so "a,b" cannot form a valid type value.
        assertEquals("com.dalet:type=UtilsTest", builder.build(UtilsTest.class).toString());
        assertEquals("com.dalet:type=Cache", builder.build("Cache").toString());
        assertThrows(IllegalArgumentException.class, () -> builder.build("a,b"));
    }

    @Test
    void rmiServiceUrlNamesHostAndPort() {
        // The URL looks up the connector stub in the RMI registry at host and port under the name
        // "server".
        assertEquals("service:jmx:rmi:///jndi/rmi://host:1234/server",
                new RmiServiceUrlBuilder().build("host", 1234).toString());
    }

    @Test
    void waitRoomWaitsUntilInterrupted() throws Exception {
        AtomicReference<Throwable> left = new AtomicReference<>();
        Thread sleeper = new Thread(() -> {
            try {
                new WaitRoom().sleepForEver();
            } catch (Throwable e) {
                left.set(e);
            }
        });
        sleeper.start();
        // The test polls every 10 ms, for up to 5 seconds, until the thread has actually parked in
        // WAITING.
        long deadline = System.currentTimeMillis() + 5000;
        while (sleeper.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // A further 200 ms shows that the thread stays waiting rather than returning on its own.
        Thread.sleep(200);
        assertTrue(sleeper.isAlive());
        assertEquals(Thread.State.WAITING, sleeper.getState());
        sleeper.interrupt();
        sleeper.join(5000);
        // The recorded throwable is the InterruptedException, so sleepForEver ends only by passing
        // up the interrupt.
        assertInstanceOf(InterruptedException.class, left.get());
    }
}
