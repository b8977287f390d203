// Stand-in for the service container's MessageListener: receives the messages of a topic it subscribed to.
package com.adventnet.mfw.message;

public interface MessageListener
{
	void onMessage(Object message);
}
