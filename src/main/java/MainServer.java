/*
 * Starts a Jetty server on the configured port with an initialized Controller handling requests,
 * then blocks until it stops.
 */
import org.eclipse.jetty.server.Server;

public class MainServer {
	
	public static void main(String[] args) throws Exception {
		@SuppressWarnings("resource")
		Server server = new Server(Settings.PORT);
		Controller controller = new Controller();
		controller.init();
		server.setHandler(controller);
		server.start();
		server.join();
	}
}
