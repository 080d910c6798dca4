/*
 * Single callback that is handed a Message, such as any request here.
 */
package unnamed;

public interface MessageListener {

	void onResponse(Message message);
}
