/*
 * Stand-in for the school's web server, which can't be had here. It is not part of the app.
 *
 * Serves aula/index.php?p=0 (current day) and ?p=1 (next day), rendered on each request from a
 * plan file, in the page structure that MvCGPlanRetriever reads. It answers proxy requests too, so
 * the app reaches it unchanged with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 *   java stubs/school/SchoolServer.java <plan file> [port]
 *
 * Plan file, UTF-8, one item a line, '#' starts a comment:
 *   day Montag, 3.2.2025             starts a day: its date as the page shows it
 *   day -                            starts a day whose page is missing (404)
 *   message first line|second line   a message of that day, '|' is a line break
 *   row 7bc;3;Mü;Ma;P103;De          classes;period;teacher;subject;room;replaced subject
 * With one day in the file, ?p=1 answers as ?p=0 does.
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SchoolServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("School server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Port 0 takes a free port; the server's address tells which. */
	public static HttpServer start(File planFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/aula/index.php", exchange -> answer(exchange, planFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File planFile) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int which = "p=1".equals(query) ? 1 : 0;
		List<List<String>> days = readDays(planFile);
		byte[] body;
		int status = 200;
		int index = Math.min(which, days.size() - 1);
		if (days.isEmpty() || days.get(index).get(0).equals("day -")) {
			status = 404;
			body = "No such day in the plan file.".getBytes(StandardCharsets.UTF_8);
		} else {
			body = render(days.get(index), index).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Each day is its lines, the "day" line first. */
	private static List<List<String>> readDays(File planFile) throws IOException {
		List<List<String>> days = new ArrayList<>();
		for (String line : Files.readAllLines(planFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("day ")) {
				days.add(new ArrayList<>());
			}
			if (!days.isEmpty() && !line.isBlank() && !line.startsWith("#")) {
				days.get(days.size() - 1).add(line);
			}
		}
		return days;
	}

	private static String render(List<String> day, int index) {
		StringBuilder messages = new StringBuilder();
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (String line : day) {
			String value = line.substring(line.indexOf(' ') + 1);
			if (line.startsWith("message ")) {
				messages.append("<tr class=\"info\"><td>")
						.append(escape(value).replace("|", "<br>")).append("</td></tr>\n");
			} else if (line.startsWith("row ")) {
				String[] cells = value.split(";", -1);
				count++;
				rows.append("<tr><td>").append(count).append("</td>");
				for (int i = 0; i < 6; i++) {
					String cell = i < cells.length ? escape(cells[i].trim()) : "";
					if (i == 5 && !cell.isEmpty()) {
						cell = "(" + cell + ")";
					}
					rows.append("<td>").append(cell).append("</td>");
				}
				rows.append("</tr>\n");
			}
		}
		if (messages.length() == 0) {
			messages.append("<tr class=\"info\"><td>Keine Nachrichten vorhanden.</td></tr>\n");
		}
		String date = escape(day.get(0).substring("day ".length()));
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Vertretungsplan</title></head><body>\n"
				+ "<a href=\"index.php?p=" + index + "\">" + date + "</a>\n"
				+ "<span class=\"counter\">(" + count + " Einträge)</span>\n"
				+ "<table class=\"messages\">\n" + messages + "</table>\n"
				+ "<div class=\"tableContent\"><table>\n" + rows + "</table></div>\n"
				+ "</body></html>\n";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
