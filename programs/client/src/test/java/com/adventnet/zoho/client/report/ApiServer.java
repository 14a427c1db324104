package com.adventnet.zoho.client.report;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A report API server on 127.0.0.1 for the tests: records each request and answers it through the handler. */
public class ApiServer implements AutoCloseable
{
	/** Each request as {path and query, headers, body}; the handler answers {status, body}. */
	public final List<String[]> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public ApiServer(Function<String[], String[]> handler) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String[] req = {ex.getRequestURI().toString(), ex.getRequestHeaders().entrySet().toString(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)};
			requests.add(req);
			String[] answer = handler.apply(req);
			byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static String importAnswer(long rows, String importId)
	{
		return "<response action=\"IMPORT\"><result><importSummary><successRowCount>" + rows + "</successRowCount><warnings>0</warnings><tableId>42</tableId><importId>" + importId + "</importId></importSummary></result></response>";
	}

	public void close()
	{
		server.stop(0);
	}
}
