/*
 * Extra interface added to every stub proxy made by MBeanStubFactory, so callers can close the
 * stub's JMX connection or remove a notification listener through the stub itself.
 */
package tools.jmxtools.mbeanstubfactory;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationListener;

public interface JmxRemoteObject
{
   void closeJmxConnection() throws IOException;

   void removeNotificationListener(NotificationListener listener)
         throws InstanceNotFoundException, IOException, ListenerNotFoundException;
}
