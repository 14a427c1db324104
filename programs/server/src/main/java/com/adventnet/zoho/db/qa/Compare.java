/*
 * Compares a freshly produced JSON tree with a reference tree and a third "mod" tree, returning
 * "equal", "modified", "added" or "false". It also prunes all three trees in place, removing
 * matched parts so that only the differences remain. The object and array overloads recurse into
 * each other, and doubles can be matched within a tolerance of dblValAprox / 100. Callers must
 * pass a mod tree with the same shape, because modObj.get(key) and modArr.get(i) are dereferenced
 * wherever both the new and reference values are containers.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class Compare
{
	/**
	 * Read from the zdb.qa.doubleValApprox setting, which defaults to "1", and divided by 100 at
	 * each use; for example, 3.141 against 3.149 differ by 0.008, which is within 0.01, so they
	 * match.
	 */
	Double	dblValAprox  = 0.0d;

	Compare()
	{
		dblValAprox = Double.valueOf( ZDBGlobalSettings.get( "zdb.qa.doubleValApprox", "1" ) );
	}

	public String jsonCompare(JSONObject newObj, JSONObject refObj, JSONObject modObj)
	{
		return jsonCompare( newObj, refObj, modObj, false );
	}

	public String jsonCompare(JSONObject newObj, JSONObject refObj, JSONObject modObj, Boolean roundOfDouble)
	{
		List<String> keyList = new ArrayList<String>();
		List<String> modList = new ArrayList<String>();
		List<String> newlyadded = new ArrayList<String>();
		List<String> newdelkey = new ArrayList<String>();
		List<String> refdelkey = new ArrayList<String>();
		List<String> moddelkey = new ArrayList<String>();

		String result = "false";
		// A key that is missing or null on either side is counted as added and later pruned from
		// the mod tree.
		for(String key : (Set<String>) newObj.keySet())
		{
			Object keyValue = newObj.get( key );
			Object otherkeyValue = refObj.get( key );
			if(keyValue == null || otherkeyValue == null)
			{
				newlyadded.add( key );
				moddelkey.add( key );
				continue;
			}
			if(keyValue instanceof JSONObject && otherkeyValue instanceof JSONObject)
			{
				// Tolerant double matching is turned on for a nested object only when its key is
				// "data"; every other nested key turns it off for that subtree.
				String check = jsonCompare( (JSONObject) newObj.get( key ), (JSONObject) refObj.get( key ), (JSONObject) modObj.get( key ), "data".equals( key ) );
				if(check.equals( "equal" ))
				{
					keyList.add( key );
				}
				else if(check.equals( "modified" ))
				{
					modList.add( key );
				}
				else if(check.equals( "added" ))
				{
					newlyadded.add( key );
				}
				// If the reference subtree ended up empty but the new one did not, the key is
				// queued for removal from the reference tree only.
				if((otherkeyValue.toString().equals( "{}" )) && (!keyValue.toString().equals( "{}" )))
				{
					newdelkey.add( key );

				}
				if((keyValue.toString().equals( "{}" )) && (!otherkeyValue.toString().equals( "{}" )))
				{
					refdelkey.add( key );
				}
				if(modObj.get( key ).toString().equals( "{}" ))
				{
					moddelkey.add( key );
				}
			}
			else if(keyValue instanceof JSONArray && otherkeyValue instanceof JSONArray)
			{
				String check = jsonCompare( (JSONArray) newObj.get( key ), (JSONArray) refObj.get( key ), (JSONArray) modObj.get( key ), "data".equals( key ) );
				if(check.equals( "equal" ))
				{
					keyList.add( key );
				}
				else if(check.equals( "added" ))
				{
					newlyadded.add( key );
				}
				else if(check.equals( "modified" ))
				{
					modList.add( key );
				}
				// For arrays, an emptied reference array queues removal from the reference tree
				// whether or not the new array is empty.
				if((otherkeyValue.toString().equals( "[]" )))
				{
					newdelkey.add( key );
				}
				if((keyValue.toString().equals( "[]" )))
				{
					refdelkey.add( key );
				}
				if(modObj.get( key ).toString().equals( "[]" ))
				{

					moddelkey.add( key );
				}
			}
			else
			{
				Boolean isEqual = false;
				if( keyValue.equals( otherkeyValue ) )
				{
					isEqual = true;
				}
				else if( roundOfDouble && keyValue instanceof Double && otherkeyValue instanceof Double )
				{
					Double diff = Math.abs( (Double) otherkeyValue - (Double) keyValue );
					// Tolerance applies only when both values are Double; an Integer compared with
					// a Double can only match through equals.
					isEqual = (diff <= dblValAprox / 100) ? true : false;
				}
				if( isEqual )
				{
					keyList.add( key );
				}
				else
				{
					modList.add( key );
				}
			}
		}
		// The checks run in order, so "added" wins. For example, new {a:1,b:2} against ref {a:1}
		// gives a equal and b added, which is "added". new {a:1,b:2} against ref {a:1,b:3} gives
		// "modified". Any other mix stays "false".
		if(newlyadded.size() != 0 && newObj.size() == (keyList.size()) + (newlyadded.size()))
		{
			result = "added";
		}
		else if(modList.size() != 0 && newObj.size() == (keyList.size()) + (modList.size()) && refObj.size() == (keyList.size()) + (modList.size()))
		{
			{
				result = "modified";
			}
		}
		else if(newObj.size() == keyList.size() && keyList.size() == refObj.size())
		{
			// "equal" also needs the reference to have the same size, so a reference with extra
			// keys gives "false".
			result = "equal";
		}
		// Removals wait until after the key loop, because removing from keySet while iterating
		// over it would throw ConcurrentModificationException.
		for(String key : keyList)
		{
			newObj.remove( key );
			refObj.remove( key );
			modObj.remove( key );
		}

		// Modified keys are removed from the new and reference trees but kept in the mod tree, so
		// the changed values remain there.
		for(String key : modList)
		{
			newObj.remove( key );
			refObj.remove( key );
		}
		for(String key : newdelkey)
		{
			refObj.remove( key );
		}
		for(String key : refdelkey)
		{
			newObj.remove( key );
		}
		for(String key : moddelkey)
		{
			modObj.remove( key );
		}
		return result;
	}

	private String jsonCompare(JSONArray newArr, JSONArray refArr, JSONArray modArr)
	{
		return jsonCompare( newArr, refArr, modArr, true );
	}

	/**
	 * Compares elements by position, and only when both arrays have the same length. A length
	 * mismatch returns "modified" right away without pruning anything.
	 */
	private String jsonCompare(JSONArray newArr, JSONArray refArr, JSONArray modArr, Boolean roundOfDouble)
	{
		String result = "false";
		List<Object> keyList = new ArrayList<Object>();
		List<Object> modList = new ArrayList<Object>();
		List<Object> refModList = new ArrayList<Object>();
		List<Object> addList = new ArrayList<Object>();
		List<Object> newDelList = new ArrayList<Object>();
		List<Object> refDelList = new ArrayList<Object>();
		List<Object> modDelList = new ArrayList<Object>();
		if(newArr.size() == refArr.size())
		{
			for(int i = 0 ; i < newArr.size() ; i++)
			{
				Object keyVal = newArr.get( i );
				Object otherkeyVal = refArr.get( i );
				if(keyVal instanceof JSONArray && otherkeyVal instanceof JSONArray)
				{
					String check = jsonCompare( (JSONArray) newArr.get( i ), (JSONArray) refArr.get( i ), (JSONArray) modArr.get( i ), roundOfDouble );
					if(check.equals( "equal" ))
					{
						keyList.add( keyVal );
					}
					else if(check.equals( "modified" ))
					{
						modList.add( keyVal );
						refModList.add( otherkeyVal );
					}
				}
				else if(keyVal instanceof JSONObject && otherkeyVal instanceof JSONObject)
				{
					String check = jsonCompare( (JSONObject) newArr.get( i ), (JSONObject) refArr.get( i ), (JSONObject) modArr.get( i ), roundOfDouble );
					if(check.equals( "equal" ))
					{
						keyList.add( keyVal );
					}
					else if(check.equals( "modified" ))
					{
						modList.add( keyVal );
						refModList.add( otherkeyVal );
					}
                    else if(check.equals( "added" ))
                    {
                        addList.add(keyVal);
                    }
					if((newArr.get( i ).toString().equals( "{}" )))
					{
						newDelList.add( keyVal );
					}
					if((refArr.get( i ).toString().equals( "{}" )))
					{
						refDelList.add( keyVal );
					}
					if((modArr.get( i ).toString().equals( "{}" )))
					{
						modDelList.add( keyVal );
					}
				}
				else
				{
					Boolean isEqual = false;
					if( Objects.equals( keyVal, otherkeyVal ) )
					{
						isEqual = true;
					}
					else if( roundOfDouble && keyVal instanceof Double && otherkeyVal instanceof Double )
					{
						Double Keyval1 = (Double) keyVal;
						Double Keyval2 = (Double) otherkeyVal;
						isEqual = Math.abs( Keyval1 - Keyval2 ) <= dblValAprox / 100 ? true : false;
					}
					if( isEqual )
					{
						keyList.add( keyVal );
					}
					else
					{
						modList.add( keyVal );
						refModList.add( otherkeyVal );
						result = "modified";
					}
				}
			}
			// Later checks overwrite earlier ones, so "added" beats "equal", which beats
			// "modified".
			if(modArr.size() > 0 && modArr.size() == (modList.size() + keyList.size()))
			{
				result = "modified";
			}
			if(keyList.size() == newArr.size() && keyList.size() == refArr.size())
			{
				result = "equal";
			}
			if(addList.size()>0)
			{
				result = "added";
			}
			// remove(Object) drops the first element equal to the value, not necessarily the
			// element at index i, so equal duplicates are removed in order of first appearance.
			for(Object key : keyList)
			{
				newArr.remove( key );
				refArr.remove( key );
				modArr.remove( key );
			}
			for(Object key : modList)
			{
				newArr.remove( key );
			}
			for(Object key : refModList)
			{
				refArr.remove( key );
			}
            for(Object key : addList)
            {
                modArr.remove( key );
            }
			for(Object key : newDelList)
			{
				newArr.remove( key );
			}
			for(Object key : refDelList)
			{
				refArr.remove( key );
			}
			for(Object key : modDelList)
			{

				modArr.remove( key );
			}

		}
		else
		{
			result = "modified";
		}
		return result;
	}
}
