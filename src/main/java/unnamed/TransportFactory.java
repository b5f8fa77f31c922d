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

		Transport Transport = null;

		// 1: HTTP, 2: socket, 3: local cache
		switch (transport) {
		case 2:
			Transport = new SocketClient();
			break;

		case 3:
			Transport = new CacheTransport();
			break;

		case 1:
			Transport = new HttpTransport();
			break;

		default:
			break;
		}

		return Transport;
	}
}
