/*
 * Stand-in for the app's update server (portal.example:4500, see UpdateManger), which can't be had here.
 * Serves on port 4500 of this machine /yw_app/update.txt, whose first line is the versionCode it is
 * given, and /yw_app/app.apk, the bytes of the file it is given.
 * Run: java stubs/UpdateServer.java <versionCode> <apkFile>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		byte[] updateInfo = (args[0] + "\n").getBytes(StandardCharsets.UTF_8);
		Path apk = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4500), 0);
		server.createContext("/yw_app/update.txt", exchange -> send(exchange, updateInfo));
		server.createContext("/yw_app/app.apk", exchange -> send(exchange, Files.readAllBytes(apk)));
		server.start();
		System.out.println("update server on 127.0.0.1:4500: versionCode " + args[0] + ", app.apk from " + apk);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
