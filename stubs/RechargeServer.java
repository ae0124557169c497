// Stand-in for the recharge API server that the app's fixed URL names, which can't be had here.
// It answers the "srcmob <number> <PIN>" search from the retailers and recharges in stubs/recharges.txt.
// Run from the project's folder: java stubs/RechargeServer.java <port>
// and point the app at it with the Java proxy settings http.proxyHost=127.0.0.1, http.proxyPort=<port>.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RechargeServer {
	public static void main(String[] args) throws Exception {
		List<String> data = Files.readAllLines(Paths.get("stubs/recharges.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ReCharge/APIs.aspx", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
			byte[] body = answer(data, query.getOrDefault("Mob", ""), query.getOrDefault("message", ""))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("RechargeServer listening on 127.0.0.1:" + args[0]);
	}

	// Each recharge of the retailer whose mobile or txn id is the searched number, as
	// "Status:<status>*<txn id>*<mobile>*..." and "<br>"; a message also ends in "<br>".
	static String answer(List<String> data, String retailer, String message) {
		String[] words = message.trim().split("\\s+");
		if (words.length != 3 || !words[0].equalsIgnoreCase("srcmob")) {
			return "Unknown command<br>";
		}
		if (!data.contains("R " + retailer + " " + words[2])) {
			return "Invalid retailer or PIN<br>";
		}
		StringBuilder answer = new StringBuilder();
		for (String line : data) {
			String[] row = line.split(" ", 3);
			if (!row[0].equals("T") || !row[1].equals(retailer)) {
				continue;
			}
			String[] fields = row[2].split("\\*");
			if (fields[1].equals(words[1]) || fields[2].equals(words[1])) {
				answer.append("Status:").append(row[2]).append("<br>");
			}
		}
		return answer.toString();
	}
}
