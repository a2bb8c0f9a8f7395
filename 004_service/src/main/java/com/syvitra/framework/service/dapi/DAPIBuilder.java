/*
 * Builds a DAPI description from a query string. The constructor peels off leading bracketed
 * header variables and splits an optional CASE/TEMPLATE body into one or more target queries.
 * Static helpers, called while the query is tokenized, then turn each bracketed variable into a
 * numbered parameter or a filter/container option. Each parameter or option rewrites the current
 * target query by replacing its next bracket pair, so they must be produced in bracket order, with
 * iTgtQuery pointing at the query in use. Alongside this, add, addDetail and addComponentEntry
 * grow a tree of entity and attribute details keyed by binding target, and complete logs the
 * result and hands the root and its parameters to the Swagger generator.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.BindingDef.AttrModifiers;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.BuildManager;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.build.builder.BuilderBase.BuilderType;
import com.syvitra.framework.service.build.builder.CompoundBuilder;
import com.syvitra.framework.service.build.builder.CriteriaBuilder;
import com.syvitra.framework.service.build.builder.SetBuilder;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.dapi.DAPIModel.AttrDetail;
import com.syvitra.framework.service.dapi.DAPIModel.Detail;
import com.syvitra.framework.service.dapi.DAPIModel.EntityDetail;
import com.syvitra.framework.service.dapi.DAPIModel.ParamDetail;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmFilter;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DAPIBuilder {
	/**
	 * Both keywords carry a trailing space so that splitting on them also consumes the separator;
	 * a CASE body is split on these exact uppercase strings.
	 */
	private static final String TEMPLATE = "TEMPLATE ";
	private static final String CASE = "CASE ";
	private static final String OPEN_DOUBLE_BRACKET = "[[";
	private static final String CLOSE_DOUBLE_BRACKET = "]]";
	private static final String FQCN = DAPIBuilder.class.getName();
	public DAPI dapi = new DAPI();
	/**
	 * Index in dapi.tgtQueries of the target query that substituteParam rewrites; -1 means header
	 * variables are being read, and createParam then only records header value mappings.
	 */
	public int iTgtQuery = -1;
	/**
	 * Next parameter number, shared by header and body variables so numbering continues across
	 * both; each createParam call advances it.
	 */
	public int iParam = 1;
	/**
	 * Entity details indexed by binding target; parameters and child details are attached by
	 * looking their target up here, and a later entity with the same target replaces the earlier
	 * entry.
	 */
	public Map<String, EntityDetail> entityDetailsByTarget = new HashMap<String, EntityDetail>();
	public DAPIModel.EntityDetail root;
	/**
	 * Pending parameter detail set by setParamDetail and later completed and attached by
	 * completeParamDetail and addParam; each set replaces the previous one.
	 */
	private ParamDetail paramDetail;
	/**
	 * Option values indexed by option position, in the insertion order of
	 * dapi.optionDetailsByOptionName; a merge grows an entry in place.
	 */
	public Object[][] optionValuesByIOption;
	private String target;
	/**
	 * Pending attribute set through setAttr, consumed by doAdd and then cleared.
	 */
	private SdmAttr sdmAttr;
	/**
	 * Raised by getOperands between operands so that createParam prefixes the substituted
	 * parameter with a pipe.
	 */
	public boolean isNotFirstOperand;
	private SwaggerGenerator swaggerGenerator = new SwaggerGenerator();

	public DAPIBuilder(String query) {
		// Trimming matters because getQueryBody and initTgtQueries test startsWith for the header
		// bracket and for CASE.
		dapi.srcQuery = query.trim();
		initTgtQueries();
	}

	/**
	 * Fills dapi.tgtQueries. Without a leading CASE the whole body is the single target query.
	 * With CASE the body reads "CASE v1 v2: query CASE ...", optionally followed by one TEMPLATE
	 * section. The words before each colon become a row of dapi.tgtQueryMap, and the text after it
	 * becomes that case's query, expanded through the template when one exists.
	 */
	private void initTgtQueries() {
		String queryBody = getQueryBody();
		if (!queryBody.startsWith(CASE)) {
			dapi.tgtQueries = new String[] { queryBody };
			return;
		}
		// More than one TEMPLATE section is rejected; with exactly one, everything after it is the
		// shared template.
		String[] split = queryBody.split(TEMPLATE);
		if (split.length > 2) 
			Builder.assertOutOfSequence(TEMPLATE);
		String template = split.length == 2 ? split[1] : null;
		// Drops the leading CASE before splitting so the first element is not an empty string.
		dapi.tgtQueries = split[0].substring(CASE.length()).split(CASE);
		for (int iTgtQuery = 0, nTgtQueries = dapi.tgtQueries.length; iTgtQuery < nTgtQueries; iTgtQuery++) {
			int iColon = dapi.tgtQueries[iTgtQuery].indexOf(":");
			// A case with no colon has no value list and is rejected.
			if (iColon == -1)
				Builder.assertOutOfSequence(CASE);
			setTgtQueryMap(dapi.tgtQueries[iTgtQuery].substring(0, iColon).split(" "));
			dapi.tgtQueries[iTgtQuery] = getUseTgtQuery(dapi.tgtQueries[iTgtQuery].substring(iColon + 1), template);
		}
	}

	/**
	 * Expands the template for one case: each [[ ... ]] macro is replaced by the first case word
	 * found as a whole word among the macro's alternatives, or removed when none matches. Example:
	 * template "select x [[asc desc]]" with case text "desc" gives "select x desc". String.replace
	 * swaps every identical copy of the macro at once, and the loop restarts at the first
	 * remaining [[.
	 */
	private String getUseTgtQuery(String src, String template) {
		if (template == null) 
			return src.trim();
		String tgtQuery = template;
		String[] values = src.split(" ");
		int iStart;
		l1: while ((iStart = tgtQuery.indexOf(OPEN_DOUBLE_BRACKET)) != -1) {
			int iEnd = tgtQuery.indexOf(CLOSE_DOUBLE_BRACKET, iStart);
			if (iEnd == -1)
				Builder.assertOutOfSequence(OPEN_DOUBLE_BRACKET);
			String macro = tgtQuery.substring(iStart, iEnd + CLOSE_DOUBLE_BRACKET.length());
			// Brackets become spaces so that every alternative, including the first and last, is
			// surrounded by spaces for the whole-word contains test.
			String _macro = macro.replace(OPEN_DOUBLE_BRACKET, " ").replace(CLOSE_DOUBLE_BRACKET, " ");
			for (String value : values) 
				if (_macro.contains(" " + value + " ")) {
					tgtQuery = tgtQuery.replace(macro, value);
					continue l1;
				}
			tgtQuery = tgtQuery.replace(macro, "");
		}
		return tgtQuery;
	}

	/**
	 * Consumes each leading "[...]" group as a header variable, registered while iTgtQuery is
	 * still -1, and returns the rest of the query, trimmed. A header group ends at its first ], so
	 * it cannot hold nested brackets.
	 */
	private String getQueryBody() {
		String queryBody = dapi.srcQuery;
		while (queryBody.startsWith("[")) {
			int iEndHeaderVariable = queryBody.indexOf("]");
			if (iEndHeaderVariable == -1) 
				Builder.assertOutOfSequence("[");
			addHeaderVariable(queryBody.substring(0, iEndHeaderVariable + 1));
			queryBody = queryBody.substring(iEndHeaderVariable + 1).trim();
		}
		return queryBody;
	}

	private void addHeaderVariable(String variableDef) {
		String[] tokens = BuildManager.tokenize(variableDef);
		// Builder is null, so a header variable always becomes a parameter, never an option; token
		// 0 is taken as the open bracket and the last token as the close bracket.
		doAddVariable(null, tokens, 1, 0, tokens.length - 1, null, null, false, false, this);
	}

	/**
	 * When a name is given, the detail tree must already have a root, because getParams walks from
	 * root.
	 */
	public void complete(String name, String summary, String description) {
		if (Binding.IS_LOG)
			MessageController.log(FQCN, 1003L, dapi.toString(), 10);
		if (name != null)
			swaggerGenerator.addDAPI(name, summary, description, root, getParams());
	}

	/**
	 * Records one case's value row. The first case fixes the number of columns, and every later
	 * case must have the same count. Each value is normalized through getParamValue before the row
	 * is appended to dapi.tgtQueryMap.
	 */
	private void setTgtQueryMap(String[] paramValues) {
		int nParams = paramValues.length;
		if (dapi.tgtQueryMapParamNames == null)
			dapi.tgtQueryMapParamNames = new String[nParams];
		else if (dapi.tgtQueryMapParamNames.length != nParams)
			Builder.assertOutOfSequence(Arrays.toString(paramValues).replace(',', ' '));
		for (int iParam = 0; iParam < nParams; iParam++) 
			paramValues[iParam] = getParamValue(paramValues, iParam);
		dapi.tgtQueryMap = ArrayUtil.appendElement(String[].class, dapi.tgtQueryMap, paramValues);
	}

	/**
	 * Resolves the header parameter that owns this column's value, checks that every case uses the
	 * same parameter in the same column, then normalizes the value.
	 */
	private String getParamValue(String[] paramValues, int iParam) {
		String paramValue = paramValues[iParam];
		String paramName = getParamName(paramValue, iParam);
		if (dapi.tgtQueryMapParamNames[iParam] == null)
			dapi.tgtQueryMapParamNames[iParam] = paramName;
		else if (!dapi.tgtQueryMapParamNames[iParam].equals(paramName))
			Builder.assertOutOfSequence(paramValue);
		return getParamValue(paramName, paramValue);
	}

	private String getParamName(String paramValue, int iParam) {
		// A value must belong to exactly one header parameter; unknown or ambiguous values fail.
		String[] paramNames = dapi.headerParamNamesByParamValue.get(paramValue);
		if (paramNames == null || 
			paramNames.length != 1 ||
			dapi.tgtQueryMapParamNames[iParam] != null && 
			!dapi.tgtQueryMapParamNames[iParam].equals(paramNames[0])) 
			Builder.assertOutOfSequence(paramValue);
		return paramNames[0];
	}

	/**
	 * Turns flag references into booleans: for parameter "sorted", the value "sorted" becomes
	 * "true" and "!sorted" becomes "false". Any other value, such as one listed explicitly in the
	 * header brackets, is kept as written.
	 */
	private String getParamValue(String paramName, String paramValue) {
		return paramName.equals(paramValue) ? 
			"true" : 
			paramValue.startsWith("!") ? 
				paramName.equals(paramValue.substring(1)) ? "false" : paramValue : 
				paramValue;
	}

	/**
	 * Collects consecutive bracketed operands starting at iFrom and joins their rewritten
	 * parameter names with "|", for example "$2&a|$3&b". Returns an empty string when the first
	 * token is not a variable. After each operand it jumps to the next "[" token, and reaching iTo
	 * ends the loop. The shared isNotFirstOperand flag is raised between operands so the pipe also
	 * lands in the target query, and it is reset before returning.
	 */
	public static String getOperands(Builder builder, String[] tokens, int iFrom, int iTo, Context context) {
		int i = iFrom;
		String operands = "";
		while (addVariable(builder, tokens, i, iTo, true, null, null, context) != null) {
			if (context.dapiBuilder != null && context.dapiBuilder.isNotFirstOperand) 
				operands += "|";
			// addParam has already replaced tokens[i] with the parameter name, because these calls
			// pass isOperand true.
			operands += tokens[i];
			while (i < iTo && !"[".equals(tokens[i])) 
				i++;
			if (i >= iTo) 
				break;
			if (context.dapiBuilder != null) 
				context.dapiBuilder.isNotFirstOperand = true;
		}
		if (context.dapiBuilder != null) 
			context.dapiBuilder.isNotFirstOperand = false;
		return operands.length() > 0 ? operands : "";
	}

	/**
	 * Adds the variable at i, if any, and returns tokens[i]: the parameter name when a variable
	 * was found, or the unchanged token otherwise.
	 */
	public static String getOperand(Builder builder, String[] tokens, String alias, String aliasCandidate, int i, int n, Context context) {
		addVariable(builder, tokens, i, n, true, alias, aliasCandidate, context);
		return tokens[i];
	}

	/**
	 * Returns null when no variable starts here; otherwise returns the possibly expanded token
	 * array. Without a builder, or inside a SET builder, the bracket is expected right after the
	 * name token at i when a token follows; otherwise it is expected at i itself. isSetValue is
	 * true exactly in the first case, so the parameter name is appended to tokens[i].
	 */
	public static String[] addVariable(Builder builder, String[] tokens, int i, int n,
		boolean isOperand, String alias, String aliasCandidate, Context context) {
		int iOpenBracket = i < n - 1 && (builder == null || builder.builderType == BuilderType.SET) ? i + 1 : i;
		if (!"[".equals(tokens[iOpenBracket])) 
			return null;
		return doAddVariable(
			builder,
			tokens,
			i,
			iOpenBracket,
			getCloseBracketPosition(tokens, iOpenBracket, n),
			alias,
			aliasCandidate,
			isOperand,
			i < iOpenBracket,
			context.dapiBuilder);
	}

	/**
	 * Finds the first ] after position i and before n; nesting is not tracked, and a missing
	 * bracket throws.
	 */
	public static int getCloseBracketPosition(String[] tokens, int i, int n) {
		int j = i + 1;
		while (j < n && !"]".equals(tokens[j])) 
			j++;
		if (j >= n)
			throw new IllegalArgumentException("Missing closing bracket");
		return j;
	}

	/**
	 * Turns one bracketed variable into a parameter, or into an option when a builder accepts its
	 * values. The last token before ] may end in "#units" and/or "&alias": for "weight#kg&w",
	 * units becomes "kg", alias "w" and the token "weight". A lone token without an alias names
	 * the parameter instead of giving values. Tokens from i+1 up to the close bracket are nulled
	 * after a parameter is added.
	 */
	private static String[] doAddVariable(
		Builder builder,
		String[] tokens,
		int i,
		int iOpenBracket,
		int iCloseBracket,
		String alias,
		String aliasCandidate,
		boolean isOperand,
		boolean isSetValue,
		DAPIBuilder dapiBuilder) {
		// The close bracket is nulled first so it is not taken as a value or found again by a
		// later bracket search.
		tokens[iCloseBracket] = null;
		boolean isNoValues = false;
		// Empty brackets "[]" produce a parameter named after the explicit alias or the candidate,
		// with no values or modifiers.
		if (iCloseBracket <= iOpenBracket + 1) {
			tokens = addParam(
				tokens,
				alias != null ? alias : aliasCandidate, 
				null,
				i, 
				iOpenBracket, 
				iCloseBracket, 
				isOperand, 
				isSetValue, 
				isNoValues,
				dapiBuilder);
			cleanUp(tokens, i, iCloseBracket);
		} else {
			int j = iCloseBracket;
			int iToken = j - 1;
			String units = null;
			String conversion = null;
			String token = tokens[iToken];
			int iIn = token.indexOf("#");
			int iAs = token.indexOf("&");
			if (iIn != -1) {
				units = token.substring(iIn + 1, iAs > iIn ? iAs : token.length());
				// Removes the units part but keeps any alias suffix, so the & index is recomputed
				// on the shortened token.
				tokens[iToken] = token =  token.substring(0, iIn) + (iAs > iIn ? token.substring(iAs) : "");
				if (iAs != -1) 
					iAs = token.indexOf("&");
			} 
			if (iAs != -1) {
				alias = token.substring(iAs + 1);
				tokens[iToken] = token =  token.substring(0, iAs);
			} else if (alias == null && j <= i + 3) {
				aliasCandidate = token;
				token = "";
				isNoValues = true;
			} 
			// Operands, set values and builder-less variables always become parameters; otherwise
			// a parameter is created only when addOption declines the values.
			if (
				builder == null ||
				isOperand || 
				isSetValue ||
				!addOption(builder, token, alias, tokens, i, j, dapiBuilder)
			) {
				tokens = addParam(
					tokens,
					alias != null ? alias : aliasCandidate,
					BindingDef.AttrModifiers.getAttrModifiers(units, conversion),
					i,
					iOpenBracket,
					j,
					isOperand,
					isSetValue,
					isNoValues,
					dapiBuilder);
				cleanUp(tokens, i, j);
			} 
		} 
		return tokens;
	}

	/**
	 * For a compound builder every child gets a chance. After the first child accepts, later
	 * children are called with merge on, so they extend that same option instead of creating a
	 * duplicate.
	 */
	private static boolean addOption(Builder builder,
					 String token,
					 String alias,
					 String[] tokens,
					 int i,
					 int j,
					 DAPIBuilder dapiBuilder) {
		if (builder instanceof CompoundBuilder) {
			boolean isOption = false;
			for (Builder childBuilder : ((CompoundBuilder)builder).builders) 
				if (addOption(childBuilder, token, alias, tokens, i, j, isOption, dapiBuilder)) 
					isOption = true;
			return isOption;
		} 
		return addOption(builder, token, alias, tokens, i, j, false, dapiBuilder);
	}

	/**
	 * Wraps the three-valued result: null means the values looked like an option but were
	 * malformed, which throws with the offending values.
	 */
	private static boolean addOption(Builder builder, String token, String alias, String[] tokens, int i, int j,
					 boolean isMerge, DAPIBuilder dapiBuilder) {
		// Uses the tokens strictly between i and the close bracket; whenever options are tried, i
		// is the open bracket itself.
		String[] values = getValues(tokens, i, j);
		Boolean result = addOption(builder, token, alias, tokens, values, isMerge, dapiBuilder);
		if (result == null) {
			throw new IllegalArgumentException("Wrong option variable " + Arrays.toString(values));
		}
		return result;
	}

	/**
	 * Classifies the values. False means not an option, so the caller falls back to a parameter;
	 * null means invalid; true means an option was created. A lone CONTAINER, or a lone filter
	 * builder name, allows all values. A container builder name or a filter value may be followed
	 * by more values, each checked against the container names or the filter's SDM values.
	 */
	private static Boolean addOption(Builder builder, String token, String alias, String[] tokens, String[] values, 
					 boolean isMerge, DAPIBuilder dapiBuilder) {
		if (values == null || values.length == 0)
			return false;
		String[] optionTypeNames = null;
		boolean isContainer = "CONTAINER".equalsIgnoreCase(values[0]);
		if (isContainer) {
			if (values.length > 1) 
				return null;
			optionTypeNames = getContainerOptionTypeNames();
			values = null;
		} else {
			isContainer = builder.getContainerBuilder(values[0]) != null;
			if (isContainer) {
				optionTypeNames = getContainerOptionTypeNames();
				if (!checkContainerValues(values)) 
					return null;
			} else {
				Builder optionBuilder = builder.getFilterBuilder(values[0]);
				if (optionBuilder != null) {
					if (values.length > 1) 
						return null;
					optionTypeNames = getFilterOptionTypeNames(optionBuilder);
					values = null;
				} else {
					optionBuilder = builder.processFilterValue(values[0]);
					if (optionBuilder == null) 
						return false;
					if (!checkFilterOptionValues(values, optionBuilder.parentBuilder.sdmFilter)) 
						return null;
					optionTypeNames = getFilterOptionTypeNames(optionBuilder.parentBuilder);
				}
			}
		}
		// The option name prefers the alias, then the option type's SDM name, then its DOM name;
		// container options use "container" for both.
		String paramName = alias != null ?
		    alias :
		    optionTypeNames[0] != null ? optionTypeNames[0] : optionTypeNames[1];
		dapiBuilder.createOption(
			builder, 
			paramName, 
			optionTypeNames[0],
			optionTypeNames[1],
			values, 
			isContainer,
			isMerge);
		return true;
	}

	private static String[] getFilterOptionTypeNames(Builder optionBuilder) {
		SdmFilter sdmFilter = optionBuilder.sdmFilter;
		return new String[] { 
			sdmFilter != null ? sdmFilter.sdmName : null,
			sdmFilter != null ? sdmFilter.domName : null};
	}

	private static String[] getContainerOptionTypeNames() {
		return new String[] {"CONTAINER".toLowerCase(), "CONTAINER".toLowerCase() }; 
	}

	private static boolean checkContainerValues(String[] values) {
		for(int iValue = 1, nValues = values.length; iValue < nValues; iValue++) {
			if (!checkContainerValue(values[iValue]))
				return false; 
		}
		return true;
	}

	private static boolean checkContainerValue(String value) {
		Map<String, String> containers = ServiceMetamodelHelper.getContainersByTagName();
		for (String container : containers.values()) 
			if (value.equalsIgnoreCase(container)) 
				return true;
		return false;
	}

	/**
	 * Each value after the first must appear among the filter's SDM values in its all-upper or
	 * all-lower case form.
	 */
	private static boolean checkFilterOptionValues(String[] values, SdmFilter sdmFilter) {
		Set<String> sdmValues = sdmFilter.getSdmValues();
		for(int iValue = 1, nValues = values.length; iValue < nValues; iValue++) {
			if (!sdmValues.contains(values[iValue].toUpperCase()) &&
				!sdmValues.contains(values[iValue].toLowerCase())) 
				return false; 
		}
		return true;
	}

	/**
	 * Creates the parameter and rewrites the tokens. A set value gets the name appended to its
	 * attribute token, and an operand token is replaced by it. Otherwise the name is expanded into
	 * the token array after the close bracket through BuildManager.expandId, whose result is
	 * returned.
	 */
	private static String[] addParam(String[] tokens, String alias, AttrModifiers attrModifiers, int i, int iOpenBracket, int j, 
				boolean isOperand, boolean isSetValue, boolean isNoValues, DAPIBuilder dapiBuilder) {
		String paramName = dapiBuilder.createParam(
			alias, 
			attrModifiers,
			!isNoValues ? getValues(tokens, iOpenBracket, j) : null);
		if (isSetValue)
			tokens[i] = tokens[i] + paramName;
		else if (isOperand) 
			tokens[i] = paramName;
		else 
			tokens = BuildManager.expandId(tokens, paramName, j + 1, true);
		if (Binding.IS_LOG)
			MessageController.log(FQCN, 1001L, " -> " + paramName, 10);
		return tokens;
	}

	/**
	 * Replaces the first [...] left in the current target query with the given text, so each call
	 * consumes the next bracket pair; a query with no bracket left throws.
	 */
	private void substituteParam(String name) {
		int iOpenBracket = dapi.tgtQueries[iTgtQuery].indexOf("[");
		if (iOpenBracket == -1)
			throw new RuntimeException("Parameter substitution error 1");
		int iCloseBracket = dapi.tgtQueries[iTgtQuery].indexOf("]", iOpenBracket);
		if (iCloseBracket == -1)
			throw new RuntimeException("Parameter substitution error 2");
		dapi.tgtQueries[iTgtQuery] =
		    dapi.tgtQueries[iTgtQuery].substring(0, iOpenBracket) +
			name +
			dapi.tgtQueries[iTgtQuery].substring(iCloseBracket + 1);
	}

	private static void cleanUp(String[] tokens, int i, int j) {
		for (i += 1; i < j; i++) {
			tokens[i] = null;
		} 
	}

	/**
	 * Allocates the next parameter number. While reading the header, it only maps each allowed
	 * value to the parameter, or maps the alias and its negation "!alias" when no values are
	 * listed. Inside a target query it writes "$n  as  alias" into the next bracket and prepares
	 * the pending detail. Dots become underscores: alias "a.b" with iParam 3 yields "$3&a_b" and
	 * advances iParam to 4.
	 */
	private String createParam(String alias, AttrModifiers attrModifiers, String[] values) {
		String canonicalAlias = alias != null ? alias.replace(".", "_") : null;
		if (this.iTgtQuery == -1) 
			addHeaderParamNamesByParamValues(
				canonicalAlias,
				values != null ? values : new String[] { alias, "!" + alias} );
		else {
			substituteParam(
				(isNotFirstOperand ? "|" : "") +
				"$" + iParam +
				(canonicalAlias != null ? "  as  " + canonicalAlias : ""));
			setParamDetail(
				canonicalAlias, attrModifiers, null, values);
		}
		return "$" + iParam++ +  
		    (canonicalAlias != null ? 
			"&" + 
			canonicalAlias : 
			"" );
	}

	/**
	 * A merged option reuses the bracket already replaced for the first builder, so only a new
	 * option consumes a bracket, which becomes "{name}". The pending parameter detail then takes
	 * the validated values and is attached to the builder's target entity.
	 */
	private void createOption(
		Builder builder, 
		String paramName,
		String optionTypeSdmName,
		String optionTypeDomName,
		Object[] values, 
		boolean isContainer,
		boolean isMerge) {
		if (!isMerge)
			substituteParam("{" + paramName + "}");
		values = addOption(
			builder, paramName, optionTypeSdmName, optionTypeDomName, values, isContainer, isMerge);
		setParamDetail(paramName, null, String.class, values);
		addParam(builder);
	}

	/**
	 * Only a two-operand comparison whose right side is a "$" placeholder yields a typed
	 * parameter. The left operand must be an attribute of the parent binding's SDM type; otherwise
	 * nothing is added. The parameter takes the name after " as " in the placeholder, or the
	 * attribute name.
	 */
	public void addParam(Builder builder, Enums.Op op, String[] operands) {
		String op1 = null;
		String op2 = null; 
		if (operands != null && operands.length == 2 && (op2 = operands[1]).startsWith("$")) {
			op1 = operands[0];
			SdmType sdmType = 
				ServiceMetamodelHelper.getSdmTypeByDomType(getDomType(builder.parentBuilder.binding));
			SdmAttr sdmAttr = sdmType != null ? sdmType.getAttr(op1) : null;
			if (sdmAttr == null) 
				return;
			int iAs = op2.indexOf(" as ");
			String name = iAs != -1 ? op2.substring(iAs + " as ".length()) : op1;
			completeParamDetail(name, sdmAttr.getJavaType(), sdmAttr.description, sdmAttr.getEnumValues());
			addParam(builder);
			if (Binding.IS_LOG) 
				MessageController.logInline(
					FQCN,
					1000L,
					new StringBuilder("DAPI PARAM ").append(name).append(" VALUES ").append("?").toString(), 
					10); 
		}
	}

	/**
	 * Records the Java type for a parameter name, reducing array types to their element type and
	 * ignoring Object; once a type is recorded, a different type for the same name throws.
	 */
	public void setParamType(String paramName, Class<?> javaType, SdmAttr sdmAttr) {
		if (sdmAttr == null || javaType == null) 
			return;
		DAPIParamDetails oldParamDetails = 
			dapi.paramDetailsByParamName != null ? dapi.paramDetailsByParamName.get(paramName) : null;
		String javaTypeName = javaType.getSimpleName();
		if (javaTypeName.endsWith("[]")) 
			javaTypeName = javaTypeName.substring(0, javaTypeName.length() - 2);
		if ("Object".equals(javaTypeName))
			return;
		if (oldParamDetails == null) 
			dapi.paramDetailsByParamName.put(
				paramName, 
				new DAPIParamDetails(javaTypeName, sdmAttr.sdmType.getDomName(), sdmAttr.sdmType.name, sdmAttr.sdmName));
		else if (!oldParamDetails.javaTypeName.equals(javaTypeName))
			throw new RuntimeException("Different types [" +
				oldParamDetails.javaTypeName + "," + javaTypeName + 
				"] for parameter [" + paramName + "]");
	}

	/**
	 * Registers or merges an option and returns its values. A new option takes the next index,
	 * equal to the current option count; a merge targets the last index, so it only works right
	 * after the option it extends. Null values mean all values of the option type; given values
	 * are validated against that set. During a merge, only values not yet present are validated
	 * and returned.
	 */
	private Object[] addOption(
		Builder builder,
		String paramName,
		String optionTypeSdmName,
		String optionTypeDomName,
		Object[] optionValues,
		boolean isContainer,
		boolean isMerge) {
		DAPIOptionDetails optionDetails = dapi.optionDetailsByOptionName.get(paramName);
		// Reusing an option name throws unless this call is a merge.
		if (!isMerge && optionDetails != null) 
			throw new IllegalArgumentException("Duplicate option [" + paramName + "]");
		int iOption = dapi.optionDetailsByOptionName.size();
		boolean isAllValues = optionValues == null;
		Object[] checkValues = optionValues;
		if (isMerge) {
			--iOption; 
			if (!isAllValues)
				checkValues = getUseValues(optionValues, iOption);
		}
		optionValues = isAllValues ? 
			getValues(builder.filterOptionType, optionTypeDomName) :
			checkValues(builder.filterOptionType, optionTypeDomName, checkValues);
		if (Binding.IS_LOG) 
			MessageController.log(FQCN, 1000L, "DAPI OPTION " + paramName + " VALUES " +
				Arrays.toString(optionValues),
				10);
		String domTypeName = builder.binding.getDomType().typeName;
		if (isMerge) {
			optionDetails.domTypeNames = 
				ArrayUtil.appendElement(String.class, optionDetails.domTypeNames, domTypeName);
			// The merged option's details then point at the grown array kept in
			// optionValuesByIOption.
			optionDetails.optionValues = optionValuesByIOption[iOption];
			return optionValues;
		}
		// optionValuesByIOption and both maps must stay in step, since the details store iOption
		// and the current array.
		optionValuesByIOption = ArrayUtil.appendElement(Object[].class, optionValuesByIOption, optionValues);
		dapi.optionTypeDomNames.add(optionTypeDomName);
		DAPIOptionDetails dapiOptionDetails = new DAPIOptionDetails(
			paramName, 
			optionTypeSdmName, 
			optionTypeDomName, 
			domTypeName, 
			iOption,
			isContainer,
			optionValuesByIOption[iOption],
			getDefaultOptionValue(builder.filterOptionType),
			isAllValues
		);
		dapi.optionDetailsByOptionName.put(paramName, dapiOptionDetails);
		dapi.optionDetailsByOptionDomTypeName.put(optionTypeDomName, dapiOptionDetails); 
		return optionValues;
	}

	private String getDefaultOptionValue(FilterOptionType filterOptionType) {
		return filterOptionType != null && filterOptionType.getDefaultOptionFilters() != null ? filterOptionType.getDefaultOptionFilters().getFilterOption().getName() : null;
	}

	/**
	 * Appends to the stored array each value not already present and returns just those new
	 * values, or null when every value was already there.
	 */
	private Object[] getUseValues(Object[] optionValues, int iOption) {
		Object[] mergedValues = optionValuesByIOption[iOption];
		Object[] resultValues = null;
		for (Object optionValue : optionValues) {
			if (!DAPIOptionDetails.isOptionValueExists(optionValue, mergedValues)) {
				mergedValues = ArrayUtil.appendElement(Object.class, mergedValues, optionValue);
				resultValues = ArrayUtil.appendElement(Object.class, resultValues, optionValue);
			}
		}
		optionValuesByIOption[iOption] = mergedValues;
		return resultValues;
	}

	/**
	 * Lists every selectable value: the container names for the CONTAINER option type, otherwise
	 * the type's filter options.
	 */
	public static Object[] getValues(FilterOptionType filterOptionType, String optionTypeDomName) {
		Collection<Object> values = "CONTAINER".equalsIgnoreCase(optionTypeDomName) ?
			(Collection<Object>) (Collection) ServiceMetamodelHelper.getContainerNames() :
			getFilterOptions(filterOptionType);
		return values.toArray(new Object[values.size()]);
	}

	// check both filter and container option values
	private Object[] checkValues(FilterOptionType filterOptionType, String optionTypeDomName, Object[] values) {
		// A null list stands for all values and needs no check.
		if (values == null) 
			return values;
		Object[] allValueNames = getValues(filterOptionType, optionTypeDomName);
		assertValues(optionTypeDomName, values, allValueNames, true);
		return values;
	}

	public static void assertValues(String optionTypeDomName, Object[] values, Object[] allValues, boolean isOption) {
		for (Object value : values) 
			assertValue(optionTypeDomName, value, allValues, isOption);
	}

	/**
	 * A value passes when it equals an allowed value; strings compare ignoring case and
	 * IFilterOption entries compare by name, so "Active" matches an option named "ACTIVE". With no
	 * match it throws, naming the value in lower case.
	 */
	private static void assertValue(String optionTypeDomName, Object value, Object[] allValues, boolean isOption) {
		for (Object allValue : allValues) {
			if (allValue instanceof IFilterOption)
				allValue = ((IFilterOption)allValue).getName();
			if ((value instanceof String && allValue instanceof String &&
				((String)value).equalsIgnoreCase((String)allValue)) ||
				value.equals(allValue)) 
				return;
		}
		throw new IllegalArgumentException(
			"Wrong value [" + 
			DAPI.getOptionName(value).toLowerCase() + 
			"] for " + (isOption ? "option" : "parameter") +
			" [" + optionTypeDomName + "]");
	}

	public static Collection<Object> getFilterOptions(FilterOptionType filterOptionType) {
		List<Object> filterOptions = new ArrayList<Object>();
		for (IFilterOption filterOption : filterOptionType.getFilterOptions()) 
			filterOptions.add(filterOption);
		return filterOptions;
	}

	/**
	 * A compound builder is represented by its first child only.
	 */
	public void add(Builder parentBuilder, Builder builder, String ancestorQueryTarget) {
		doAdd(
			parentBuilder,
			builder instanceof CompoundBuilder ? ((CompoundBuilder)builder).builders[0] : builder,  
			ancestorQueryTarget);
	}

	/**
	 * Adds a detail for the builder's binding. Criteria and set builders, and bindings that are
	 * absent, hidden or sub-bindings, add nothing. Attribute builders use the parent binding's SDM
	 * type. Scope, container and filter builders get no Java type and take the SDM type's
	 * description; others take type and description from the pending setAttr attribute, falling
	 * back to the binding's own.
	 */
	public void doAdd(Builder parentBuilder, Builder builder, String ancestorQueryTarget) {
		if (builder instanceof CriteriaBuilder || 
			builder instanceof SetBuilder ||
			builder.binding == null ||
			builder.binding.isHidden || 
			builder.binding.subBindingKey != null) 
			return;
		Binding binding = builder.binding;
		boolean isAttr = builder.builderType == BuilderType.ATTR;
		SdmType sdmType = null;
		if (isAttr && sdmAttr != null) 
			sdmType = null;
		else {
			MetamodelHelper.DomTypeExt domType = 
				getDomType(isAttr ? builder.parentBuilder.binding : binding);
			sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
		}
		Class<?> javaType;
		String description;
		if (builder.isScope() ||
			builder.builderType == BuilderType.CONTAINER || 
			builder.builderType == BuilderType.FILTER) {
			javaType = null;
			description = sdmType != null ? sdmType.getDescription() : null;
		} else {
			SdmAttr sdmAttr = this.sdmAttr != null ? this.sdmAttr : binding.sdmAttr; 
			javaType = sdmAttr != null ? sdmAttr.getJavaType() : null;
			description = sdmAttr != null ? sdmAttr.description : null;
		}
		addDetail(
			parentBuilder,
			binding.target, 
			binding.getDomType(),
			javaType,
			description,
			isAttr,
			binding.isCollection,
			ancestorQueryTarget);
		// Clears the pending attribute so it applies to one detail only.
		setAttr(null, null);
	}

	/**
	 * A pending target is not replaced by another non-null target until it is cleared with nulls,
	 * so the first attribute set wins.
	 */
	public void setAttr(String target, SdmAttr sdmAttr) {
		if (target != null && 
			this.target != null) 
			return;
		this.target = target;
		this.sdmAttr = sdmAttr;
	}

	/**
	 * Prefers the resolved DOM type and falls back to the binding's domType field when the getter
	 * returns null.
	 */
	private MetamodelHelper.DomTypeExt getDomType(Binding binding) {
		MetamodelHelper.DomTypeExt domType = binding.getDomType();
		return domType != null ? domType : binding.domType;
	}

	/**
	 * Copies the tokens strictly between i and j, returning null when there are none or only one
	 * empty token; for ["[", "a", "b", "]"] with i 0 and j 3 it returns ["a", "b"].
	 */
	private static String[] getValues(String[] tokens, int i, int j) {
		String[] values = Arrays.copyOfRange(tokens, i + 1, j);
		return values.length <= 1 && (values.length != 1 || values[0].isEmpty()) ? (String[])null : values;
	}

	public void setParamDetail(String name, AttrModifiers attrModifiers, Class<?> javaType, Object[] values) {
		paramDetail = new ParamDetail(name, null, attrModifiers, javaType, values);
	}

	/**
	 * Maps each value to the list of header parameters using it; a value shared by two parameters
	 * later fails getParamName as ambiguous.
	 */
	private void addHeaderParamNamesByParamValues(String name, Object[] values) {
		if (iTgtQuery != -1) 
			return;
		for (Object value : values) 
			dapi.headerParamNamesByParamValue.put(
				value,
				ArrayUtil.appendElement(
					String.class, 
					dapi.headerParamNamesByParamValue.get(value),
					name));
	}

	public void completeParamDetail(String name, Class<?> javaType, String description, String[] values) {
		if (paramDetail != null)
			paramDetail.complete(name, javaType, description, values);
	}

	/**
	 * Attaches the pending detail to the entity found for the builder's target.
	 */
	public void addParam(Builder builder) {
		if (paramDetail != null) 
			getEntityDetail(getTarget(builder, paramDetail, null)).addParam(paramDetail);
	}

	/**
	 * Attribute details go under their target entity. The first entity detail becomes the root and
	 * sets dapi.rootDomTypeName, and later ones become children of their target entity. Each
	 * entity detail is indexed by its name for later lookups.
	 */
	public void addDetail(Builder builder, String name, MetamodelHelper.DomTypeExt domType, Class<?> javaType, String description, 
			      boolean isAttr, boolean isCollection, String ancestorQueryTarget) {
		if (isAttr) {
			AttrDetail attrDetail = new AttrDetail();
			attrDetail.complete(name, javaType, description, null);
			addDataDetail(builder, attrDetail, ancestorQueryTarget);
		} else {
			EntityDetail entityDetail = new EntityDetail(isCollection);
			entityDetail.complete(name, javaType, description, null);
			if (root == null) { 
				dapi.rootDomTypeName = domType != null ? domType.typeName : null;
				root = entityDetail;
			} else
				addDataDetail(builder, entityDetail, ancestorQueryTarget);
			entityDetailsByTarget.put(name, entityDetail);
		}
	}

	/**
	 * Drops the detail without error when no target resolves or no entity exists for it yet, so
	 * parents must be added before their children.
	 */
	private void addDataDetail(Builder builder, Detail detail, String ancestorQueryTarget) {
		String target = getTarget(builder, detail, ancestorQueryTarget);
		Detail useDetail = null;
		if (target == null || (useDetail = getEntityDetail(target)) == null) 
			return;
		useDetail.addChild(detail);
	}

	/**
	 * Adds an attribute detail for a component's attribute to the parent's entity, falling back to
	 * the ancestor query's entity, and throws when neither exists. When that entity already has an
	 * attribute named like the component, the entry nests under it, and a hidden component hides
	 * that attribute.
	 */
	public void addComponentEntry(Binding ancestorQueryBinding, Binding parentBinding, Binding componentBinding, Binding binding) {
		if (parentBinding == null) 
			return;
		AttrDetail attrDetail = new AttrDetail();
		attrDetail.complete(binding.target, binding.getAttrGetterReturnJavaType(), null, null);
		EntityDetail entityDetail = getEntityDetail(parentBinding.target); 
		if (entityDetail == null) {
			if (ancestorQueryBinding != null && ancestorQueryBinding != parentBinding)
				entityDetail = getEntityDetail(ancestorQueryBinding.target);
			if (entityDetail == null)
				throw new RuntimeException("DAPI missing entity [" + 
				    parentBinding.target + "] for component [" + componentBinding.target + "]");
		}
		if (addComponentEntry(entityDetail, componentBinding, attrDetail))
			return;
		entityDetail.addChild(attrDetail);
	}

	private boolean addComponentEntry(EntityDetail entityDetail, Binding componentBinding, AttrDetail attrDetail) {
		if (entityDetail.children == null) 
			return false;
		for (DAPIModel.Detail detail : entityDetail.children) {
			if (detail instanceof AttrDetail &&
			    ((AttrDetail)detail).name.equals(componentBinding.target)) {
				if (componentBinding.isHidden)
					detail.isHidden = true;
				detail.addChild(attrDetail);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the parameters of the whole detail tree; root must already exist.
	 */
	public List<ParamDetail> getParams() {
		List<ParamDetail> params = new ArrayList<ParamDetail>();
		root.getParams(params);
		return params;
	}

	/**
	 * Type builders use their own binding target or, without a binding, the ancestor query target.
	 * Other builders use the nearest ancestor binding that is visible and has a target, walking
	 * past hidden or unnamed ones. The result is null when a parent has no binding.
	 */
	private String getTarget(Builder builder, Detail detail, String ancestorQueryTarget) {
		return builder.builderType == BuilderType.TYPE ? 
			(builder.binding != null ? builder.binding.target : ancestorQueryTarget) :
			(builder.parentBuilder == null || builder.parentBuilder.binding == null) ? 
				null :
				(builder.parentBuilder.binding.isHidden || builder.parentBuilder.binding.target == null) ?
					getTarget(builder.parentBuilder, detail, ancestorQueryTarget) :
					builder.parentBuilder.binding.target; 
	}

	private EntityDetail getEntityDetail(String target) {
		return entityDetailsByTarget.get(target);
	}

	public static String composeDapiQueryOptions(String domTypeName) {
		return composeDapiQueryOptions(MetamodelHelper.getDomType(domTypeName), null);
	}

	/**
	 * Builds a string of bracketed, lower-cased filter option type names, such as " [statusfilter]
	 * [datefilter]", for the DOM type's Java type, adding each name to optionNames when that set
	 * is given.
	 */
	public static String composeDapiQueryOptions(MetamodelHelper.DomTypeExt domType, Set<String> optionNames) {
		StringBuilder b = new StringBuilder();
		for (FilterOptionType filterOptionType: FilterOptionHandler.getFilterOptionTypesExt(domType.getJavaType())) {
			String filterTypeName = filterOptionType.getFilterOptionJavaType().getSimpleName().toLowerCase(); 
			b.append(" [").append(filterTypeName).append("]");
			if (optionNames != null)
				optionNames.add(filterTypeName);
		}
		return b.toString();
	}
}
