/*
 * Asynchronous message channel: start the worker, queue messages, and register listeners that
 * receive each processed message.
 */
package jalrelia.io;

import unnamed.Message;
import unnamed.MessageListener;

public interface IMessenger {

	void send(Message m);

	void start();

	void addListener(MessageListener listener);

	void removeListener(MessageListener listener);
}
