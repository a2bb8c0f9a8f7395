/*
 * Caches entities of type E, values of type R, and lists of each, per cobrand id, in four separate
 * maps. Every key is the cobrand id, an underscore, the attribute names joined by convert, and
 * optionally an underscore plus a value or id, so a put and its matching get must pass the same
 * names in the same order. Each map is an LRUMap holding up to 2000 entries that drops the least
 * recently used entry when full. Each is wrapped with synchronizedMap, so single calls from
 * several threads are serialized.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public class CobrandCache<E extends IEntity, R>  {

	private Map<String, E> CobEntityCache	= Collections.synchronizedMap(
			new LRUMap(2000));
	
	/**
	 * Holds R values under three key forms: no suffix (putR without an id), "_" plus id
	 * (putReturnAttr), and "_id_" plus id (putR with an id); for cobrand 7, names {"a"} and id x,
	 * the last two give 7_a_x and 7_a_id_x, so those two methods never read each other's entries
	 * for the same id.
	 */
	private Map<String, R> CobREntityCache	= Collections.synchronizedMap(
			new LRUMap(2000));

	private Map<String, List<E>> CobListEntityCache	= Collections.synchronizedMap(
			new LRUMap(2000));

	private Map<String, List<R>> CobRListEntityCache	= Collections.synchronizedMap(
			new LRUMap(2000));
	
	public void put(long cobrandId, String[] attrNames, E object){
		CobEntityCache.put(cobrandId+"_"+convert(attrNames),object);
	}

	public void put(long cobrandId, String[] attrNames, String value, E object){
		CobEntityCache.put(cobrandId+"_"+convert(attrNames)+"_"+value,object);
	}

	public void putReturnAttr(long cobrandId, String[] attrNames, String id, R object){
			CobREntityCache.put(cobrandId+"_"+convert(attrNames) + "_" + id,object);
	}

	public void putR(long cobrandId, String[] attrNames, String id, R object){
			CobREntityCache.put(cobrandId+"_"+convert(attrNames) + "_id_" + id,object);
	}
	
	public E get(long cobrandId, String[] attrNames){
		return CobEntityCache.get(cobrandId+"_"+convert(attrNames));
	}

	public E get(long cobrandId, String[] attrNames, String value){
		return CobEntityCache.get(cobrandId+"_"+convert(attrNames)+"_"+value);
	}

	public R getReturnAttr(long cobrandId, String[] attrNames, String id){
			return CobREntityCache.get(cobrandId+"_"+convert(attrNames) + "_" + id);
	}

	public R getR(long cobrandId, String[] attrNames, String id){
			return CobREntityCache.get(cobrandId+"_"+convert(attrNames) + "_id_" + id);
	}
	
	public void putList(long cobrandId, String[] attrNames, List<E> object){
		CobListEntityCache.put(cobrandId+"_"+convert(attrNames),object);
	}

	public void putList(long cobrandId, String[] attrNames, String value, List<E> object){
		CobListEntityCache.put(cobrandId+"_"+convert(attrNames)+"_"+value,object);
	}
	
	public List<E> getList(long cobrandId, String[] attrNames){
		return CobListEntityCache.get(cobrandId+"_"+convert(attrNames));
	}

	public List<E> getList(long cobrandId, String[] attrNames, String value){
		return CobListEntityCache.get(cobrandId+"_"+convert(attrNames)+"_"+value);
	}
	
	public void putR(long cobrandId, String[] attrNames, R object){
		CobREntityCache.put(cobrandId+"_"+convert(attrNames),object);
	}
	
	public R getR(long cobrandId, String[] attrNames){
		return CobREntityCache.get(cobrandId+"_"+convert(attrNames));
	}
	
	public void putRList(long cobrandId, String[] attrNames, List<R> object){
		CobRListEntityCache.put(cobrandId+"_"+convert(attrNames),object);
	}

	public void putRList(long cobrandId, String[] attrNames, String value, List<R> object){
		CobRListEntityCache.put(cobrandId+"_"+convert(attrNames)+"_"+value,object);
	}
	
	public List<R> getRList(long cobrandId, String[] attrNames){
		return CobRListEntityCache.get(cobrandId+"_"+convert(attrNames));
	}

	public List<R> getRList(long cobrandId, String[] attrNames, String value){
		return CobRListEntityCache.get(cobrandId+"_"+convert(attrNames)+"_"+value);
	}
	
	/**
	 * Prints sample keys: loga_nahat, an empty line for the empty array, test, e and e_3_1, then
	 * the array shown as a list.
	 */
	public static void main(String[] args){
		String[] test = {"loga","nahat"};
		System.out.println(CobrandCache.convert(test));
		System.out.println(CobrandCache.convert(new String[]{}));
		System.out.println(CobrandCache.convert(new String[]{"test"}));
		System.out.println(CobrandCache.convert(new String[]{"e"}));
		System.out.println(CobrandCache.convert(new String[]{"e","3","1"}));
		System.out.println(Arrays.asList(test));
	}
	
	/**
	 * Appends each name followed by '_' and then drops the final character, so {"e","3","1"}
	 * becomes e_3_1. For an empty array nothing was appended, and the length check avoids
	 * deleteCharAt(-1), which would throw. A null array throws NullPointerException in the loop,
	 * and a null element appends the text null.
	 */
	public static String convert(String[] name){
		StringBuilder sb = new StringBuilder();
		for(String st : name)
			sb.append(st).append('_');
		if(name.length!=0)
			sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
}
