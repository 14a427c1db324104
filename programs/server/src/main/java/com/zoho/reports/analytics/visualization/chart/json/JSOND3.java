package com.zoho.reports.analytics.visualization.chart.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a chart's JSON the way a document is built by selections: select objects by their keys
 * (from the root or from the current selection, made when absent), set attributes on every
 * selected object, select the objects of an array, bind data to it and enter one new object per
 * datum beyond those it has, then visit each selected object with its datum. The selecting
 * methods change this selection and return it, so calls can be chained.
 */
public class JSOND3
{
	/** Called for each selected object with its datum and index. A value other than null takes the object's place in its array. */
	public interface DatumVisitor
	{
		Object getValue(Object datum, int idx, JSONObject src, int parIdx, Selection parSelection, Object... args);
	}

	/** Selected objects; those of an array also know the array and the data bound to them. */
	public static class Selection
	{
		final List<JSONObject> nodes = new ArrayList<JSONObject>();
		final List<Integer> indexes = new ArrayList<Integer>();
		JSONArray array;
		List<Object> data;
		Selection parent;

		public int size()
		{
			return nodes.size();
		}

		public JSONObject get(int i)
		{
			return nodes.get(i);
		}
	}

	private final JSONObject root;
	private Selection selection;
	private boolean createIfNot = true;

	public JSOND3()
	{
		this(new RCJSONObject());
	}

	public JSOND3(JSONObject root)
	{
		this.root = root;
		selectRoot();
	}

	/** Whether a select makes the objects it does not find (it does unless told otherwise). */
	public JSOND3 createIfNot(boolean create)
	{
		this.createIfNot = create;
		return this;
	}

	public JSONObject getRoot()
	{
		return root;
	}

	public Object getFromRoot()
	{
		return root;
	}

	public Object getFromRoot(String key)
	{
		return root.opt(key);
	}

	public JSOND3 selectRoot()
	{
		selection = new Selection();
		selection.nodes.add(root);
		selection.indexes.add(0);
		return this;
	}

	/** Selects the object at the path from the root. */
	public JSOND3 selectFromRoot(String... path)
	{
		selectRoot();
		return select(path);
	}

	/** Selects, in each selected object, the object at the path. */
	public JSOND3 select(String... path)
	{
		Selection next = new Selection();
		next.parent = selection;
		for (int i = 0; i < selection.nodes.size(); i++)
		{
			JSONObject node = selection.nodes.get(i);
			for (String key : path)
			{
				node = child(node, key);
				if (node == null)
				{
					break;
				}
			}
			if (node != null)
			{
				next.nodes.add(node);
				next.indexes.add(i);
			}
		}
		selection = next;
		return this;
	}

	private JSONObject child(JSONObject node, String key)
	{
		Object value = node.opt(key);
		if (value instanceof JSONObject)
		{
			return (JSONObject) value;
		}
		if (value == null && createIfNot)
		{
			JSONObject created = new RCJSONObject();
			node.put(key, created);
			return created;
		}
		return null;
	}

	/** Selects the objects of the array at the path from the root (the last key names the array). */
	public JSOND3 selectAllFromRoot(String... path)
	{
		selectRoot();
		String[] objPath = new String[path.length - 1];
		System.arraycopy(path, 0, objPath, 0, objPath.length);
		select(objPath);
		Selection next = new Selection();
		next.parent = selection;
		if (!selection.nodes.isEmpty())
		{
			JSONObject node = selection.nodes.get(0);
			Object value = node.opt(path[path.length - 1]);
			if (value == null && createIfNot)
			{
				value = new JSONArray();
				node.put(path[path.length - 1], value);
			}
			if (value instanceof JSONArray)
			{
				next.array = (JSONArray) value;
				for (int i = 0; i < next.array.length(); i++)
				{
					if (next.array.opt(i) instanceof JSONObject)
					{
						next.nodes.add(next.array.getJSONObject(i));
						next.indexes.add(i);
					}
				}
			}
		}
		selection = next;
		return this;
	}

	/** Binds the indexes 0 to count - 1 to the selected array. */
	public JSOND3 data(int count)
	{
		List<Object> data = new ArrayList<Object>(count);
		for (int i = 0; i < count; i++)
		{
			data.add(i);
		}
		return data(data);
	}

	/** Binds the data to the selected array, one datum per position. */
	public JSOND3 data(Collection<?> data)
	{
		selection.data = new ArrayList<Object>(data);
		return this;
	}

	/** Adds to the array one object for each datum beyond its length, and selects the added objects. */
	public JSOND3 enter()
	{
		Selection entered = new Selection();
		entered.parent = selection.parent;
		entered.array = selection.array;
		entered.data = selection.data;
		if (selection.array != null && selection.data != null)
		{
			for (int i = selection.array.length(); i < selection.data.size(); i++)
			{
				JSONObject node = new RCJSONObject();
				selection.array.put(node);
				entered.nodes.add(node);
				entered.indexes.add(i);
			}
		}
		selection = entered;
		return this;
	}

	/** Calls the visitor for each selected object; the args array is handed to every call, so a call can leave values for the next. */
	public JSOND3 visitor(DatumVisitor visitor, Object... args)
	{
		Selection parent = selection.parent;
		for (int i = 0; i < selection.nodes.size(); i++)
		{
			int idx = selection.indexes.get(i);
			Object datum = selection.data != null && idx < selection.data.size() ? selection.data.get(idx) : null;
			Object value = visitor.getValue(datum, idx, selection.nodes.get(i), 0, parent, args);
			if (value instanceof JSONObject && selection.array != null)
			{
				selection.array.put(idx, value);
				selection.nodes.set(i, (JSONObject) value);
			}
		}
		return this;
	}

	/** Sets the attribute on every selected object; null removes it. */
	public JSOND3 attr(String key, Object value)
	{
		for (JSONObject node : selection.nodes)
		{
			if (value == null)
			{
				node.remove(key);
			}
			else
			{
				node.put(key, value);
			}
		}
		return this;
	}

	/**
	 * Sets the attribute in the given way: 0 sets it; 1 appends the value (each item of an array)
	 * to the array under the key; 2 appends the value as one item; -1 merges an object's keys into
	 * the object under the key.
	 */
	public JSOND3 attr(String key, Object value, int mode)
	{
		if (mode == 0 || value == null)
		{
			return attr(key, value);
		}
		for (JSONObject node : selection.nodes)
		{
			Object current = node.opt(key);
			if (mode == -1)
			{
				if (current instanceof JSONObject && value instanceof JSONObject)
				{
					appendJSON((JSONObject) current, (JSONObject) value);
				}
				else
				{
					node.put(key, value);
				}
				continue;
			}
			JSONArray array = current instanceof JSONArray ? (JSONArray) current : new JSONArray();
			if (current != null && !(current instanceof JSONArray))
			{
				array.put(current);
			}
			if (mode == 1 && value instanceof JSONArray)
			{
				JSONArray items = (JSONArray) value;
				for (int i = 0; i < items.length(); i++)
				{
					array.put(items.get(i));
				}
			}
			else
			{
				array.put(value);
			}
			node.put(key, array);
		}
		return this;
	}

	/** Copies the source's keys into the target: objects are merged key by key, arrays are appended to, other values replaced. */
	public static JSONObject appendJSON(JSONObject target, JSONObject source)
	{
		if (source == null)
		{
			return target;
		}
		Iterator<String> keys = source.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = source.get(key);
			Object current = target.opt(key);
			if (current instanceof JSONObject && value instanceof JSONObject)
			{
				appendJSON((JSONObject) current, (JSONObject) value);
			}
			else if (current instanceof JSONArray && value instanceof JSONArray)
			{
				JSONArray items = (JSONArray) value;
				for (int i = 0; i < items.length(); i++)
				{
					((JSONArray) current).put(items.get(i));
				}
			}
			else
			{
				target.put(key, value);
			}
		}
		return target;
	}
}
