// Stand-in for the message broker that the meeting servers and their clients share: it starts
// ActiveMQ's BrokerService on localhost, non-persistent, on the port given (default 61616).
// Run: java -cp 'target/lib/*' stubs/BrokerStandIn.java [port]

import org.apache.activemq.broker.BrokerService;

public class BrokerStandIn
{
	public static void main(String[] args) throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + (args.length > 0 ? args[0] : "61616"));
		broker.start();
		System.out.println("Broker stand-in listening on " + broker.getTransportConnectors().get(0).getConnectUri());
		broker.waitUntilStopped();
	}
}
