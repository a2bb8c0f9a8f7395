package com.syvitra.framework.service.util;

import com.syvitra.framework.common.log.MessageController;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 
 * JSONDerivationUtil derives a new JSON object, called the derivation object,
 * from a base JSONObject and a modifier object. The derivation object is the
 * same as the base object except that certain keys have been added or deleted
 * at certain target keys within a JSON hierarchy of arbitrary depth.
 * The modifier object specifies the manner in which keys are to be added or
 * deleted in the derivation object and has the same structure as those
 * targets.
 * 
 */
public class JSONDerivationUtil {

	/**
	 * Modifier value marking a key or value for deletion.
	 */
	public static final String DELETE = "DELETE";

	/**
	 * Modifier key whose value is merged into the source.
	 */
	public static final String ADD = "ADD";
	
	private static final String FQCN = JSONDerivationUtil.class.getName();
	
	/**
	 * Static utility for deriving an object from a source file and a modifier file
	 * @param src source file path name
	 * @param mod modifier file path name
	 * @return derived object
	 */
	public static JSONObject derive(String src, String mod){
		// Both files are parsed fresh, so the in-place edits do not reach any other object.
		JSONObject fullBase = JSONObject.fromObject(JSONLIBUtil.fileToString(src));
		JSONObject json = JSONObject.fromObject(JSONLIBUtil.fileToString(mod));
		return derive(fullBase, json);
	}
	
	public static JSONObject derive(JSONObject source, JSONObject modifier){
	
		return (JSONObject) JSONLIBUtil.processJSONObject(
				source, null, new ObjectBuilder(source, modifier, false), "");
	}

	
	/**
	 * Base builder holding the modifier applied to the current source node.
	 */
	private static abstract class Builder extends JSONLIBUtil.JSONBuilder {

		protected JSONObject modifier;

		protected boolean isMatchedModifier;

		private final Object add;

		protected Builder(JSONObject modifier, boolean isMatchedModifier) {
			this.modifier = modifier;
			this.isMatchedModifier = isMatchedModifier;
			// ADD is removed from the modifier as it is read. Child builders reuse the same
			// modifier when unmatched, so ADD is applied only at the node where this modifier was
			// first attached.
			this.add = modifier.get(ADD);
			if (this.add != null) {
				modifier.discard(ADD);
			}
		}
		
		/**
		 * The matching key is discarded from the modifier, so each DELETE removes only the first
		 * matching key reached in traversal order.
		 */
		protected boolean isDelete(String key) {
			if (DELETE.equals(modifier.get(key))) {
				modifier.discard(key);
				return true;
			}
			return false;
		}
		
		protected Object add() {
			return add;
		}
	}

	// //////////////////////////////////////
	// OBJECT BUILDER
	// //////////////////////////////////////
	
	/**
	 * Applies the modifier to the members of a JSONObject: members may be
	 * deleted, and ADD members are merged in. Object and array members are
	 * followed with the matching child modifier, if any.
	 */
	private static class ObjectBuilder extends Builder {

		private JSONObject source;

		private List<String> deleteKeys = new ArrayList<String>();

		public ObjectBuilder(JSONObject source, JSONObject modifier,
				boolean isMatchedModifier) {
			super(modifier, isMatchedModifier);
			this.source = source;

			MessageController.log(
					FQCN, 
					1000L, 
					"Source   : " + source.toString(), 
					10); 
			
			MessageController.log(
					FQCN, 
					1002L, 
					"Modifier : " + modifier.toString(), 
					10); 
			
			MessageController.log(
					FQCN, 
					1003L, 
					"IsMatchedModifier : " + isMatchedModifier, 
					10); 
		}

		@Override
		public JSONLIBUtil.JSONBuilder on(String key, JSONObject obj, Class<?> type) {
			super.on(key, obj, JSONDerivationUtil.class);

			if (isDelete(key)) {

				MessageController.log(
						FQCN, 
						1004L, 
						"Delete  : " + key, 
						10); 
				
				deleteKeys.add(key);
				return null;

			} else {
				
				// Any modifier value other than DELETE must be a JSONObject, or this cast throws.
				JSONObject childModifier = (JSONObject) modifier.get(key);
				// A modifier child named after this key targets it. An unmatched modifier is
				// carried down every branch until a key matches. A matched modifier does not
				// descend into keys it does not name.
				if (childModifier != null) {
					return new ObjectBuilder(obj, childModifier, true);
				} else if (!isMatchedModifier) {
					return new ObjectBuilder(obj, modifier, false);
				} else {
					return null;
				}
			}
		}

		@Override
		public JSONLIBUtil.JSONBuilder on(String key, JSONArray arr, Class<?> type){
			super.on(key, arr, JSONDerivationUtil.class);
			
			if (isDelete(key)) {

				deleteKeys.add(key);
				return null;

			} else {
				
				JSONObject childModifier = (JSONObject) modifier.get(key);
				if (childModifier != null) {
					return new ArrayBuilder(arr, childModifier, true);
				} else if (!isMatchedModifier) {
					return new ArrayBuilder(arr, modifier, false);
				} else {
					return null;
				}
			}
		}

		@Override
		public JSONLIBUtil.JSONBuilder on(String key, String value, Class<?> type){
			super.on(key, value, JSONDerivationUtil.class);
			
			if (isDelete(key)) {
				deleteKeys.add(key);
			}

			return null;
		}
		
		@Override
		public JSONLIBUtil.JSONBuilder on(String key, Long value, Class<?> type){
			super.on(key, value, type);
			
			if (isDelete(key)) {
				deleteKeys.add(key);
			}

			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getResult(JSONLIBUtil.JSONBuilder leftBuilder) {

			// Deletions are applied only after every member has been visited. source is changed in
			// place and returned, so derive alters its source and consumes its modifier.
			for (String key : deleteKeys) {
				source.discard(key);
			}

			// support for ADD refers to adding members to the JSONObject.
			Object add = add();
			if (add != null) {
				MessageController.log(
						FQCN, 
						1005L, 
						"Add  : " + add.toString(), 
						10); 
				
				JSONLIBUtil.merge(source, (JSONObject) add);
			}
			return source;
		}
	}

	// ////////////////////////////////////////
	// ARRAY BUILDER
	// ////////////////////////////////////////
	
	/**
	 * Applies the modifier to the elements of a JSONArray: string elements may
	 * be deleted, object elements are followed, and ADD is merged in.
	 **/
	private static class ArrayBuilder extends Builder {

		private JSONArray source;

		private List<String> deleteValues = new ArrayList<String>();

		@SuppressWarnings("unchecked")
		public ArrayBuilder(JSONArray source, JSONObject modifier,
				boolean isMatchedModifier) {

			super(modifier, isMatchedModifier);

			this.source = source;

			MessageController.log(
					FQCN, 
					1006L, 
					"Source   : " + source.toString(), 
					10); 
			
			MessageController.log(
					FQCN, 
					1007L, 
					"Modifier : " + modifier.toString(), 
					10); 
			
			MessageController.log(
					FQCN, 
					1008L, 
					"IsMatchedModifier : " + isMatchedModifier, 
					10); 
		}

		@Override
		public JSONLIBUtil.JSONBuilder on(JSONObject value, Class<?> type) {
			
			super.on(value, JSONDerivationUtil.class);

			// Object elements get this array's modifier as unmatched; its ADD has already been
			// taken by this builder.
			return new ObjectBuilder(value, modifier, false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public JSONLIBUtil.JSONBuilder on(String value, Class<?> type) {
			super.on(value, JSONDerivationUtil.class);
			
			// A string element is removed when the modifier maps that string to DELETE: {"tags":
			// {"x": "DELETE"}} removes "x" from the tags array.
			if (isDelete(value)) {

				MessageController.log(
						FQCN, 
						1009L, 
						"Delete  : " + value, 
						10); 
				
				deleteValues.add(value);
			}
			return null;
		}

		@Override
		public Object getResult(JSONLIBUtil.JSONBuilder leftBuilder) {

			for (String value : deleteValues) {
				source.discard(value);
			}

			Object add = add();
			if (add != null) {
				
				MessageController.log(
						FQCN, 
						1009L, 
						"Add  : " + add.toString(), 
						10); 
				
				JSONLIBUtil.merge(source, add);
			}
			return source;
		}
	}
}
