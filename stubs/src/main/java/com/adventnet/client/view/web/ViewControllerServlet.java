// Stand-in for the maker's client view framework: the servlet of the .cc pages, plain.
package com.adventnet.client.view.web;

import com.adventnet.client.util.EscapeUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.ActionForward;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves /&lt;Name&gt;.cc: finds the view Name in &lt;server.home&gt;/conf/views.xml
 * (&lt;view name="…" controller="class" fields="NAME,FILE:file,…"/&gt;). A POST is an event: its
 * controller's processEvent answers it (a forward, else the answer it wrote). Otherwise (a GET, or a POST
 * that carries SHOWVIEW) it runs updateViewModel and processPreRendering, then renders the page: the
 * request's attributes, the view's model and a form with the view's fields that posts back, as the
 * event or, by its second button (SHOWVIEW), for the page with those fields (an upload's file too): a
 * request that carries SHOWVIEW, and an event, take the fields that were filled in, as the browser sends the empty ones too.
 * A page that the controller names in a .cc of another view is forwarded to; the controller may
 * complete the response itself (a redirect, a forward, a written answer). A view's child views
 * (children="Name?query,…") are rendered within its page, after it.
 */
public class ViewControllerServlet extends HttpServlet
{
	private final Map<String, String[]> views = new HashMap<>();

	@Override
	public void init() throws ServletException
	{
		try
		{
			File file = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf/views.xml");
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("view");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element view = (Element) list.item(i);
				views.put(view.getAttribute("name"), new String[] {view.getAttribute("controller"), view.getAttribute("fields"), view.getAttribute("children")});
			}
		}
		catch (Exception e)
		{
			throw new ServletException("The views file can't be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Object included = request.getAttribute("javax.servlet.include.servlet_path");
		String path = included != null ? (String) included : request.getServletPath();
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
		String[] view = views.get(name);
		if (view == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, name);
			return;
		}
		try
		{
			DefaultViewController controller = (DefaultViewController) Class.forName(view[0]).getDeclaredConstructor().newInstance();
			if ("POST".equals(request.getMethod()) || request.getParameter("SHOWVIEW") != null)
			{
				request = filledFields(request);
			}
			ViewContext viewCtx = new ViewContext(name, request);
			if ("POST".equals(request.getMethod()) && request.getParameter("SHOWVIEW") == null)
			{
				ActionForward forward = controller.processEvent(viewCtx, request, response, request.getParameter("EVENTTYPE"));
				if (forward != null && !response.isCommitted())
				{
					go(request, response, forward.getPath(), forward.getRedirect());
				}
				return;
			}
			controller.updateViewModel(viewCtx);
			String url = response.isCommitted() ? null : controller.processPreRendering(viewCtx, request, response, path);
			if (url == null || response.isCommitted())
			{
				return;
			}
			String page = url.replaceAll("[?#].*", "");
			if (page.endsWith(".cc") && !page.endsWith("/" + name + ".cc"))
			{
				go(request, response, url, false);
				return;
			}
			render(request, response, name, page, view[1], viewCtx.getViewModel(), included != null);
			for (String child : view[2].isEmpty() ? new String[0] : view[2].split(","))
			{
				request.getRequestDispatcher("/" + child.replaceFirst("(\\?|$)", ".cc$1")).include(request, response);
			}
			if (included == null)
			{
				response.getWriter().println("</body></html>");
			}
		}
		catch (IOException | ServletException | RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	private static HttpServletRequest filledFields(HttpServletRequest request)
	{
		Map<String, String[]> filled = new LinkedHashMap<>();
		request.getParameterMap().forEach((field, values) -> {
			if (Arrays.stream(values).anyMatch(value -> !value.isEmpty()))
			{
				filled.put(field, values);
			}
		});
		return new HttpServletRequestWrapper(request)
		{
			@Override
			public String getParameter(String field)
			{
				return filled.containsKey(field) ? filled.get(field)[0] : null;
			}

			@Override
			public String[] getParameterValues(String field)
			{
				return filled.get(field);
			}

			@Override
			public Map<String, String[]> getParameterMap()
			{
				return filled;
			}

			@Override
			public Enumeration<String> getParameterNames()
			{
				return Collections.enumeration(filled.keySet());
			}
		};
	}

	private static void go(HttpServletRequest request, HttpServletResponse response, String path, boolean redirect) throws ServletException, IOException
	{
		String context = request.getContextPath();
		if (redirect)
		{
			response.sendRedirect(path.startsWith("/") && !path.startsWith(context + "/") ? context + path : path);
		}
		else
		{
			request.getRequestDispatcher(path.startsWith(context + "/") && !context.isEmpty() ? path.substring(context.length()) : path).forward(request, response);
		}
	}

	private static void render(HttpServletRequest request, HttpServletResponse response, String name, String page, String fields, Object model, boolean child)
	{
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out;
		try
		{
			out = response.getWriter();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		out.println(child ? "<h2>" + esc(name) + "</h2>" : "<!DOCTYPE html><html><head><title>" + esc(name) + "</title></head><body>"
				+ "<h1>" + esc(name) + "</h1><p id=\"page\">" + esc(page) + "</p>");
		out.println("<table id=\"attributes\">");
		List<String> names = new ArrayList<>(Collections.list(request.getAttributeNames()));
		Collections.sort(names);
		for (String attr : names)
		{
			if (!attr.startsWith("javax.") && !attr.startsWith("org.") && !attr.startsWith("__"))
			{
				out.println("<tr><th>" + esc(attr) + "</th><td>" + esc(request.getAttribute(attr)) + "</td></tr>");
			}
		}
		out.println("</table>");
		if (model instanceof TableModel)
		{
			TableModel tm = (TableModel) model;
			out.print("<table id=\"model\"><tr>");
			for (int c = 0; c < tm.getColumnCount(); c++)
			{
				out.print("<th>" + esc(tm.getColumnName(c)) + "</th>");
			}
			out.println("</tr>");
			for (int r = 0; r < tm.getRowCount(); r++)
			{
				out.print("<tr>");
				for (int c = 0; c < tm.getColumnCount(); c++)
				{
					out.print("<td>" + esc(tm.getValueAt(r, c)) + "</td>");
				}
				out.println("</tr>");
			}
			out.println("</table>");
		}
		else if (model instanceof Map)
		{
			out.println("<table id=\"model\">");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) model).entrySet())
			{
				out.println("<tr><th>" + esc(e.getKey()) + "</th><td>" + esc(e.getValue()) + "</td></tr>");
			}
			out.println("</table>");
		}
		else if (model instanceof List)
		{
			out.println("<table id=\"model\">");
			for (Object item : (List<?>) model)
			{
				out.print("<tr>");
				for (Object cell : item instanceof Object[] ? (Object[]) item : new Object[] {item})
				{
					out.print("<td>" + esc(cell) + "</td>");
				}
				out.println("</tr>");
			}
			out.println("</table>");
		}
		else if (model != null)
		{
			out.println("<pre id=\"model\">" + esc(model) + "</pre>");
		}
		if (fields != null && !fields.isEmpty())
		{
			boolean upload = fields.contains("FILE:");
			out.println("<form method=\"post\" action=\"" + esc(request.getContextPath() + "/" + name + ".cc") + "\"" + (upload ? " enctype=\"multipart/form-data\"" : "") + ">");
			for (String field : fields.split(","))
			{
				boolean file = field.startsWith("FILE:");
				String fieldName = file ? field.substring(5) : field;
				String value = request.getParameter(fieldName);
				out.println("<label>" + esc(fieldName) + " <input type=\"" + (file ? "file" : "text") + "\" name=\"" + esc(fieldName) + "\""
						+ (value == null || file ? "" : " value=\"" + esc(value) + "\"") + "></label><br>");
			}
			out.println("<input type=\"submit\"> <input type=\"submit\" name=\"SHOWVIEW\" value=\"Show\"></form>");
		}
	}

	/** The value as HTML text; arrays and collections (of arrays) with their elements. */
	private static String esc(Object value)
	{
		Object shown = value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : value;
		return value == null ? "" : EscapeUtil.escSplCharsAsHTML(shown instanceof Object[] ? java.util.Arrays.deepToString((Object[]) shown) : String.valueOf(shown));
	}
}
