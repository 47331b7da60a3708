package in.co.lanrano.a;

import in.co.lanrano.acf.Document;

/**
 * A Document that shares one file: start sets the server up, stop takes it down and save sends
 * the file to the connected client.
 */
public abstract class FileShareEndpoint implements Document {

	public abstract void setupServer();

	public abstract void stopServer();

	public abstract void exportFile();

	@Override
	public void start() {
		setupServer();
	}

	@Override
	public void stop() {
		stopServer();
	}

	@Override
	public void save() {
		exportFile();
	}

	@Override
	public void openFile(String path) {
	}

	@Override
	public void close() {
		stopServer();
	}
}
