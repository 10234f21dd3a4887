/*
 * Shows the library in use with a counter MXBean that sends an attribute-change notification on
 * every increment. main runs the lifecycle in order. It publishes the counter, starts the
 * connector, creates a stub with a listener, and runs two rounds of increment, read and wait for
 * the notification. It then removes the listener, closes the connection, unregisters the bean and
 * stops the connector. The tests reuse Counter and CounterMXBean.
 */
package tools.jmxtools.example;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import tools.jmxtools.guicemodule.MBeanRmiDeployModule;
import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;
import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

/**
 * Publishes a counter MXBean on the default RMI port (9999) and reaches it through a stub.
 */
public class JmxToolsExample
{
   /**
    * The MXBean suffix makes JMX treat getCount as the readable attribute Count and increment as
    * an operation.
    */
   public interface CounterMXBean
   {
      int getCount();

      void increment();
   }

   /**
    * NotificationBroadcasterSupport provides sendNotification and keeps the listeners that remote
    * clients add through the server.
    */
   public static class Counter extends NotificationBroadcasterSupport implements CounterMXBean
   {
      private int count;
      /**
       * The sequence numbers notifications, starting at 1 for the first increment.
       */
      private long sequence;

      @Override
      public synchronized int getCount()
      {
         return count;
      }

      @Override
      public synchronized void increment()
      {
         // The old value is captured before the increment: from 0, old is 0, count becomes 1 and
         // the sequence becomes 1, so the notification reports 0 to 1.
         int old = count++;
         sendNotification(new AttributeChangeNotification(this, ++sequence, System.currentTimeMillis(),
               "Count changed", "Count", "int", old, count));
      }
   }

   public static void main(String[] args) throws Exception
   {
      Injector injector = Guice.createInjector(new MBeanRmiDeployModule());
      MBeanJxmPublisher publisher = injector.getInstance(MBeanJxmPublisher.class);
      publisher.publish(CounterMXBean.class, new Counter());
      JmxRmiConnector connector = injector.getInstance(JmxRmiConnector.class);
      connector.start();

      MBeanStubFactory stubFactory = injector.getInstance(MBeanStubFactory.class);
      BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
      NotificationListener listener = (notification, handback) -> received.add(notification);
      CounterMXBean stub = stubFactory.create(CounterMXBean.class, "localhost", listener);

      // The first round prints a count of 1 and "0 -> 1", and the second prints 2 and "1 -> 2".
      for (int i = 0; i < 2; ++i)
      {
         stub.increment();
         System.out.println("Count read through the stub: " + stub.getCount());
         AttributeChangeNotification change = (AttributeChangeNotification) received.poll(10, TimeUnit.SECONDS);
         System.out.println("Notification received: " + change.getMessage() + ", " + change.getAttributeName()
               + " " + change.getOldValue() + " -> " + change.getNewValue());
      }

      // Teardown undoes setup in reverse order.
      stubFactory.removeListener(stub, listener);
      stubFactory.closeJmxConnection(stub);
      publisher.unregisterMBean(CounterMXBean.class);
      connector.stop();
   }
}
