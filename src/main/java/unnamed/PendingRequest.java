/*
 * Keeps the latest fetch result for one url: construction registers this listener and sends the
 * first fetch, each response overwrites the held result under the object lock, and close
 * unregisters.
 */
package unnamed;

import jalrelia.JalreLiaMidlet;

public final class PendingRequest implements MessageListener {

	private FetchResult response;
	
	private JalreLiaMidlet midlet;	
	
	private final String url;	
	
	public PendingRequest(JalreLiaMidlet midlet,String url) {
		this.midlet = midlet;
		this.url = url;
		response = null;
		midlet.getMessanger().addListener(this);
		midlet.getMessanger().send(new FetchMessage(url));
	}
	
	public final void close() {
		midlet.getMessanger().removeListener(this);
	}
	
	public final FetchResult takeResponse() {
		FetchResult r = null;
		synchronized(this) {
			r = response;
			// Each take asks for a fresh fetch, so polling keeps the value current; null comes
			// back until a first response arrives.
			midlet.getMessanger().send(new FetchMessage(url));
		}
		return r;
	}
	
	public final void onResponse(Message m) {
		if(m == null) {
			return;
		}
		synchronized(this) {
			response = ((FetchMessage) m).result;
		}
	}
	
}
