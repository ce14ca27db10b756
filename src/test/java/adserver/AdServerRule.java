package adserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** Runs the ad servers' stand-in for one test, on a folder of replies of the test's own. */
public class AdServerRule extends ExternalResource {

	private final TemporaryFolder folder = new TemporaryFolder();
	private AdServerStub server;

	/**
	 * The folder must exist first, as the server serves from its root.
	 */
	@Override
	protected void before() throws IOException {
		folder.create();
		server = AdServerStub.start(folder.getRoot());
	}

	@Override
	protected void after() {
		stop();
		folder.delete();
	}

	/**
	 * The path is relative to the folder and answers for every host, since only the request path
	 * picks the file. An earlier reply at the same path is overwritten.
	 */
	public void reply(String path, String text) throws IOException {
		reply(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public void reply(String path, byte[] bytes) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** Takes the reply away, so that the path answers 404. */
	public void remove(String path) {
		new File(folder.getRoot(), path).delete();
	}

	/** A PNG of the given size. */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	public List<String> requests() {
		return server.requests();
	}

	/** The requests whose host and path start with the given text. */
	public List<String> requests(String hostAndPath) {
		// server.requests() gives a copy, so filtering it leaves the recorded list intact.
		List<String> requests = server.requests();
		requests.removeIf(request -> !request.startsWith(hostAndPath));
		return requests;
	}

	/**
	 * The null check lets after() run when a test has already called stop.
	 */
	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
