/*
 * Registers itself as a service that depends on the persistent hash, sets maxretries to 10, and
 * creates HTTP, socket or cache transports by number.
 */
package unnamed;

public class TransportFactory {
	public void register() {
		ServiceLocator.getInstance().registerWithDependencies("TransportFactoryIntf",
				this, new String[] { "PersistHashIntf" });
		PersistHash persistHash = (PersistHash) ServiceLocator.getInstance()
				.lookup("PersistHashIntf");
		persistHash.set("maxretries", "10");
	}

	public Transport create(int transport) {

		Transport result = null;

		// 1: HTTP, 2: socket, 3: local cache
		switch (transport) {
		case 2:
			result = new SocketClient();
			break;

		case 3:
			result = new CacheTransport();
			break;

		case 1:
			result = new HttpTransport();
			break;

		// Any other number yields null.
		default:
			break;
		}

		return result;
	}
}
