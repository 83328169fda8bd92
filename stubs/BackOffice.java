/*
 * Serves an in-memory order back office over HTTP on 127.0.0.1. Start fills two staff entries,
 * loads menu names, panel names and dishes from the app's res/raw/panel.xml and assets page files,
 * and binds one synchronized handler to every path. The handler decodes the query, picks the reply
 * by the last path segment and writes XML whose attributes are named a0, a1 and so on by position.
 * Orders live in a map keyed "ter-num": insert.php creates or extends them, shet.php marks one
 * billed, and kassa.php, zakaz.php and kontr.php read them back. An unknown name, or any runtime
 * exception while answering, yields an empty 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the restaurant's back office, the PHP server that the app talks to over plain
 * http, written from the app's callers. It listens on 127.0.0.1 and answers "/<phpBase>/<name>.php"
 * for pers, mesg, panel, menu, mfind, kassa, zakaz, insert, shet, dcard and kontr with XML whose
 * attributes the app reads by position. Its state lives in memory; the menu catalogue (menu names,
 * panels and pages) is read from the app's demo files.
 *
 * Start: java stubs/BackOffice.java PORT [APP-SOURCE-DIR, default src/main]
 */
public class BackOffice {

	public static class Order {
		public int ter, num, ofc, stl, akt;
		public String card = "", dat;
		/** cod, intkol (thousandths), rsd, msg */
		public final List<String[]> lines = new ArrayList<>();
	}

	static final int TERMINAL = 1;
	static final Pattern TAG = Pattern.compile("<(\\w+)((?:\\s+\\w+=\"[^\"]*\")*)\\s*/?>");
	static final Pattern ATTR = Pattern.compile("\\w+=\"([^\"]*)\"");

	final String restName = "Seaside restaurant";
	public int printFlag = 1;
	/** staff code: name, password */
	final Map<Integer, String[]> staff = new LinkedHashMap<>();
	final List<String> messages = List.of("No salt", "Spicy", "Well done", "Serve first");
	/** scanned code: card number */
	final Map<String, String> cards = Map.of("4820000000017", "777");
	final String[] menuName = new String[2];
	final String[] panelName = new String[25];
	/** key (panel*100 + (level-1)*30 + button): cod, name, price, kolUp */
	final TreeMap<Integer, String[]> dishes = new TreeMap<>();
	final Map<Integer, String[]> dishByCod = new HashMap<>();
	/** "ter-num": order */
	public final Map<String, Order> orders = new LinkedHashMap<>();
	int lastNum = 0;
	HttpServer server;

	public static void main(String[] args) throws IOException {
		BackOffice office = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "src/main");
		System.out.println("Back office on 127.0.0.1:" + office.port());
	}

	public static BackOffice start(int port, String appDir) throws IOException {
		BackOffice office = new BackOffice();
		office.staff.put(1, new String[] {"Anna", "1111"});
		office.staff.put(2, new String[] {"Boris", "2222"});
		office.readCatalogue(Path.of(appDir));
		office.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		office.server.createContext("/", office::handle);
		office.server.start();
		return office;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void readCatalogue(Path dir) throws IOException {
		for (List<String> tag : tags(Files.readString(dir.resolve("res/raw/panel.xml")))) {
			if (tag.get(0).equals("MENU")) { menuName[0] = tag.get(1); menuName[1] = tag.get(2); }
			if (tag.get(0).equals("Panel")) panelName[Integer.parseInt(tag.get(1))] = tag.get(2);
		}
		for (int panel = 1; panel <= 24; panel++) {
			for (int level = 1; level <= 3; level++) {
				Path page = dir.resolve("assets/" + panel + level + ".xml");
				if (!Files.exists(page)) continue;
				for (List<String> tag : tags(Files.readString(page))) {
					if (!tag.get(0).equals("item")) continue;
					String[] dish = tag.subList(2, 6).toArray(new String[0]);
					dishes.put(Integer.valueOf(tag.get(1)), dish);
					dishByCod.put(Integer.valueOf(dish[0]), dish);
				}
			}
		}
	}

	/** Each tag as its name followed by its attribute values in order. */
	static List<List<String>> tags(String xml) {
		List<List<String>> tags = new ArrayList<>();
		for (Matcher tag = TAG.matcher(xml); tag.find(); ) {
			List<String> values = new ArrayList<>(List.of(tag.group(1)));
			for (Matcher attr = ATTR.matcher(tag.group(2)); attr.find(); ) values.add(attr.group(1));
			tags.add(values);
		}
		return tags;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String answer;
		try {
			answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(String name, Map<String, String> q) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ANSWER>\n");
		switch (name) {
			case "pers.php":
				tag(xml, "KLIENT", restName, printFlag);
				staff.forEach((cod, p) -> tag(xml, "item", "", cod, p[0], p[1]));
				break;
			case "mesg.php":
				messages.forEach(m -> tag(xml, "item", m));
				break;
			case "panel.php":
				tag(xml, "MENU", menuName[0], menuName[1]);
				for (int p = 1; p <= 24; p++) tag(xml, "Panel", p, panelName[p]);
				break;
			case "menu.php": {
				int first = Integer.parseInt(q.get("panel")) * 100 + (Integer.parseInt(q.get("level")) - 1) * 30 + 1;
				dishes.subMap(first, first + 30).forEach((key, d) -> tag(xml, "item", key, d[0], d[1], d[2], d[3]));
				break;
			}
			case "mfind.php": {
				String find = q.get("find");
				tag(xml, "FIND", find);
				dishes.forEach((key, d) -> {
					if (d[1].toLowerCase(Locale.ROOT).contains(find.toLowerCase(Locale.ROOT)))
						tag(xml, "item", (key % 100 - 1) % 30 + 1, d[1], key / 100, (key % 100 - 1) / 30 + 1);
				});
				break;
			}
			case "kassa.php": {
				int ofc = Integer.parseInt(q.get("ofc"));
				for (Order o : orders.values()) {
					if (o.ofc == ofc) tag(xml, "item", o.ter, o.num, sum(o), o.stl, o.akt, o.akt == 2 ? "Bill" : "Open", o.card, o.dat);
				}
				break;
			}
			case "zakaz.php":
				for (String[] line : order(q).lines) {
					String[] d = dishByCod.get(Integer.valueOf(line[0]));
					tag(xml, "item", line[0], d[1], qty(line), d[2]);
				}
				break;
			case "insert.php":
				insert(xml, q);
				break;
			case "shet.php": {
				Order o = order(q);
				o.akt = 2;
				if (q.get("card") != null) o.card = q.get("card");
				break;
			}
			case "dcard.php":
				tag(xml, "DISCOUNT", cards.getOrDefault(q.get("find"), ""));
				break;
			case "kontr.php":	// it names no waiter: each open order is printed with its waiter
				for (Order o : orders.values()) {
					if (o.akt == 2) continue;
					System.out.println("Control print: order " + o.ter + "-" + o.num + ", table " + o.stl
							+ ", waiter " + staff.get(o.ofc)[0] + ", sum " + sum(o));
					for (String[] line : o.lines) System.out.println("  " + dishByCod.get(Integer.valueOf(line[0]))[1] + " x " + qty(line) + " " + line[3]);
				}
				break;
			default:
				return null;
		}
		return xml.append("</ANSWER>\n").toString();
	}

	Order order(Map<String, String> q) {
		return orders.get(q.get("ter") + "-" + q.get("num"));
	}

	/** ter=0&dop=0: a new order with the next number; else the lines go to order ter-dop. */
	void insert(StringBuilder xml, Map<String, String> q) {
		String[] lines = q.get("data").split("\\|");
		Order order;
		if (q.get("ter").equals("0") && q.get("dop").equals("0")) {
			order = new Order();
			order.ter = TERMINAL;
			order.num = ++lastNum;
			order.ofc = Integer.parseInt(q.get("ofc"));
			order.stl = Integer.parseInt(q.get("stl"));
			order.dat = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM HH:mm"));
		} else {
			order = orders.get(q.get("ter") + "-" + q.get("dop"));
		}
		int recorded = 0;
		if (order != null) {
			for (String line : lines) {
				String[] f = line.split("\\*", 4);
				if (f.length == 4 && dishByCod.containsKey(Integer.valueOf(f[0]))) {
					order.lines.add(f);
					recorded++;
				}
			}
			if (recorded > 0) orders.putIfAbsent(order.ter + "-" + order.num, order);
		}
		tag(xml, "RESULT", lines.length, recorded);
	}

	static String qty(String[] line) {
		return new BigDecimal(line[1]).movePointLeft(3).stripTrailingZeros().toPlainString();
	}

	String sum(Order o) {
		BigDecimal sum = BigDecimal.ZERO;
		for (String[] line : o.lines) {
			sum = sum.add(new BigDecimal(dishByCod.get(Integer.valueOf(line[0]))[2]).multiply(new BigDecimal(line[1]).movePointLeft(3)));
		}
		return sum.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
	}

	static void tag(StringBuilder xml, String name, Object... values) {
		xml.append('<').append(name);
		for (int i = 0; i < values.length; i++) {
			String v = String.valueOf(values[i]).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			xml.append(" a").append(i).append("=\"").append(v).append('"');
		}
		xml.append("/>\n");
	}
}
