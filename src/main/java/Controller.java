/*
 * Serves a versioned XML store over HTTP as a Jetty handler. init must run before handle: it
 * builds the Storage, loads it with update and creates a marshaller for it. POST hands the body to
 * the storage, GET on the root marshals the whole storage, and GET on a name streams one stored
 * version or answers 404.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * POST /NAME stores a version, GET / lists the store, GET /NAME[?date=DATE] returns a version.
 */
public class Controller extends AbstractHandler {
	private Storage storage;
	private Marshaller marshaller;
	
	public void init() throws JAXBException {
		storage = new Storage();
		storage.update();
		marshaller = JAXBContext.newInstance(Storage.class).createMarshaller();
	}
	
	// Storage and the marshaller are not thread-safe, so requests are served one at a time.
	@Override
	public synchronized void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		// Drops the leading slash, so "/" gives an empty name and "/x/doc" gives "x/doc".
		String name = target.substring(1);
		if ("POST".equals(request.getMethod())) {
			if (request.getCharacterEncoding() == null) {
				// Without a charset from the client, the body is read as UTF-8.
				request.setCharacterEncoding("UTF-8");
			}
			storage.uploadFile(name, request.getReader());
			return;
		}
		response.setContentType("application/xml");
		if (name.isEmpty()) {
			try {
				marshaller.marshal(storage, response.getOutputStream());
			} catch (JAXBException e) {
				throw new IOException(e);
			}
			return;
		}
		XMLFile file = storage.getFile(name);
		// No date parameter selects the newest version; an unknown name also leaves stored null.
		File stored = file == null ? null : file.getFile(request.getParameter("date"));
		if (stored == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Files.copy(stored.toPath(), response.getOutputStream());
	}
}
