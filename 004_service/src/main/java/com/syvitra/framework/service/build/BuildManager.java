/*
 * Turns a query string into a RootBuilder tree and returns its Call, or only its token rows when
 * asked to tokenize. A query split by INCLUDE or INCLUDEX is built part by part: internal parts
 * are merged into one root, and external parts are each completed and wrapped in a compound
 * binding. Any other query is tokenized, expanded and parsed as one. Expansion rewrites an id
 * shorthand and splices in named queries read lazily from use directories, which are cached in a
 * shared static map guarded by class-level locks. Parsing walks the tokens with a stack of
 * builders and modifier lists that follows parenthesis nesting, and completeBuild then finishes
 * and checks the tree.
 */
package com.syvitra.framework.service.build;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.FileUtil;
import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.Op;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.BindingDef.RootType;
import com.syvitra.framework.service.binding.BindingDef.Sort;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.binding.Context.SQLToJSONRestriction;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.build.builder.BuilderBase.BuilderType;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.build.builder.RootBuilder.Call;
import com.syvitra.framework.service.build.builder.RootBuilder.ResultStyle;
import com.syvitra.framework.service.build.builder.SetBuilder;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.process.Processor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import javax.ws.rs.core.MultivaluedMap;

public class BuildManager {
	private static final String FQCN = BuildManager.class.getName();
	/**
	 * Characters passed to StringUtil.removeExtraSpaces by tokenize; they include &, @ and #, the
	 * symbols tokenize puts in place of as, into and in just before that call.
	 */
	private static final String DELIMITERS = "&|!?+-*/#@.,:;{}<>=";
	/**
	 * Matched against the lower-cased query with a blank on each side, so a standalone word set
	 * anywhere marks the query as an update; in a compound query the flag then applies to every
	 * part.
	 */
	private static final String SET = " set ";
	/**
	 * Marker held in the use-query map for a file that is listed but not yet read; getUseQuery
	 * replaces it with the file text on first lookup.
	 */
	private static final String LOAD = "?";
	/**
	 * Upper bound on tokens in one query or included part, checked right after tokenizing.
	 */
	private static final int MAX_TOKENS = 1000;
	public static final String QUOTE = "'";
	public static final String DOUBLE_QUOTE = "\"";
	/**
	 * Prefix of the numbered tokens that externalizeStringLiterals puts where quoted literals
	 * were, so tokenize cannot split or rewrite the literal text; restoreStringLiterals puts the
	 * text back.
	 */
	public static final String STRING_LITERAL_STAND_IN_PREFIX = "stringliteral";

	/**
	 * Keyed by use-directory path, then by file name, holding either the file text or the LOAD
	 * marker; filled by initUseQueryMap and read by getUseQuery, both synchronized on the class.
	 * initUseQueryMap lists a directory only when it has no entry yet, so files added to it later
	 * are not seen.
	 */
	public static Map<String,Map<String,String>> useQueriesByDirPathNameAndQueryName = new HashMap<String,Map<String,String>>();


	/**
	 * Registers the use directories first so expansion can find named queries, then tries the
	 * compound path and falls back to a single-query build when the query is not compound.
	 */
	public static Object build(String query, String[] useDirPathNames, boolean isSdmRequired, Integer iVariant,
			ResultStyle resultStyle, boolean isSQLToJSON, boolean isTokenizeOnly, boolean isExecute, Context context) {
		initUseQueryMap(useDirPathNames);
		boolean isUpdate = query.toLowerCase().contains(SET);
		// Null means the query has no INCLUDE or INCLUDEX separator, or its first segment is not a
		// single word.
		RootBuilder rootBuilder = buildCompound(query, useDirPathNames, isSdmRequired, resultStyle,
				isSQLToJSON, isUpdate, isTokenizeOnly, isExecute, context);
		if (rootBuilder == null) {
			rootBuilder = build(query, useDirPathNames, isSdmRequired, resultStyle, isSQLToJSON, isUpdate,
					isTokenizeOnly, isExecute, false, false, context);
		}
		return rootBuilder.getCall();
	}

	private static RootBuilder buildCompound(String query, String[] useDirPathNames, boolean isSdmRequired,
			ResultStyle resultStyle, boolean isSQLToJSON, boolean isUpdate, boolean isTokenizeOnly, boolean isExecute,
			Context context) {
		// INCLUDEX is checked first, case-sensitively and with a blank on each side, so a query
		// containing it is treated as external even if INCLUDE also appears.
		boolean isExternalCompound = query.contains(" INCLUDEX ");
		String[] includedQueries = getIncludedQueries(query, isExternalCompound);
		if (includedQueries == null) {
			return null;
		}
		return isExternalCompound ?
				buildExternalCompound(includedQueries, useDirPathNames, isSdmRequired, resultStyle, isSQLToJSON,
						isUpdate, isTokenizeOnly, isExecute, context) :
				buildInternalCompound(includedQueries, useDirPathNames, isSdmRequired, resultStyle, isSQLToJSON,
						isUpdate, isTokenizeOnly, isExecute, context);
	}

	/**
	 * Builds each part without completing it, then folds parts two onward into the first: their
	 * child builders are appended to its tree, or in tokenize-only mode their token row is added
	 * to its call. The merged tree is completed once at the end, so completeBuild runs over all
	 * parts together.
	 */
	private static RootBuilder buildInternalCompound(String[] includedQueries, String[] useDirPathNames,
			boolean isSdmRequired, ResultStyle resultStyle, boolean isSQLToJSON, boolean isUpdate,
			boolean isTokenizeOnly, boolean isExecute, Context context) {
		RootBuilder rootBuilder = null;
		int nIncluded = includedQueries.length;
		for (int iIncluded = 0; iIncluded < nIncluded; iIncluded++) {
			if (Binding.IS_LOG)	MessageController.log(FQCN, 1002L, "INCLUDED [" + includedQueries[iIncluded] + "]");
			RootBuilder includedRootBuilder = build(includedQueries[iIncluded], useDirPathNames, isSdmRequired,
					resultStyle, isSQLToJSON, isUpdate, isTokenizeOnly, isExecute, true, false, context);
			// Records the part's zero-based position, so the first part gets 0.
			includedRootBuilder.setIncluded(iIncluded);
			if (rootBuilder == null) {
				rootBuilder = includedRootBuilder;
			} else {
				// A part built in tokenize-only mode holds a single token row, so row 0 is taken
				// and added as a new row of the first part's call.
				if (isTokenizeOnly) {
					Call call = rootBuilder.getCall();
					call.setQueryTokens(ArrayUtil.appendElement(String[].class, call.getQueryTokens(),
							includedRootBuilder.getCall().getQueryTokens()[0]));
					continue;
				} else {
					rootBuilder.childBuilders.addAll(includedRootBuilder.childBuilders);
				}
			}
			// Reached on the first pass, when this root is the first part's own builder, so the
			// compound root is always marked.
			rootBuilder.binding.rootType = RootType.INTERNAL_COMPOUND;
		}
		if (!isTokenizeOnly) {
			completeBuild(rootBuilder, isSQLToJSON);
		}
		return rootBuilder;
	}

	/**
	 * Builds and completes each part on its own, marks its binding INCLUDED, and collects the
	 * bindings and each part's first target-path map in parallel arrays, so index k in both refers
	 * to part k. A new EXTERNAL_COMPOUND root binding holds the parts; in tokenize-only mode only
	 * the parts' first token rows are gathered.
	 */
	private static RootBuilder buildExternalCompound(String[] includedQueries, String[] useDirPathNames,
			boolean isSdmRequired, ResultStyle resultStyle, boolean isSQLToJSON, boolean isUpdate,
			boolean isTokenizeOnly, boolean isExecute, Context context) {
		Call includedCall = null;
		Binding[] includedBindings = null;
		Map<String,Integer>[] targetPathSequenceNumbers = null;
		String[][] includedTokens = null;
		RootBuilder rootBuilder = null;
		for (String includedQuery : includedQueries) {
			if (Binding.IS_LOG)	MessageController.log(FQCN, 1002L, "INCLUDED [" + includedQuery + "]");
			RootBuilder includedRootBuilder = build(includedQuery, useDirPathNames, isSdmRequired, resultStyle,
					isSQLToJSON, isUpdate, isTokenizeOnly, isExecute, true, true, context);
			includedCall = includedRootBuilder.getCall();
			if (isTokenizeOnly) {
				includedTokens = ArrayUtil.appendElement(String[].class, includedTokens,
						includedCall.getQueryTokens()[0]);
			} else {
				Binding includedBinding = includedCall.getBinding();
				includedBinding.rootType = RootType.INCLUDED;
				includedBindings = ArrayUtil.appendElement(
						Binding.class, includedBindings, includedBinding);
				targetPathSequenceNumbers = (Map<String,Integer>[])ArrayUtil.appendElement(Map.class,
						targetPathSequenceNumbers, includedCall.getTargetPathSequenceNumbers()[0]);
			}
		}
		if (isTokenizeOnly) {
			RootBuilder compoundRootBuilder = new RootBuilder(isSdmRequired, isUpdate, resultStyle, context);
			compoundRootBuilder.setCall(null, null, null, null, null, null, includedTokens);
			return compoundRootBuilder;
		} else {
			Binding compoundRootBinding = new Binding(resultStyle);
			compoundRootBinding.rootType = RootType.EXTERNAL_COMPOUND;
			compoundRootBinding.bindings = includedBindings;
			RootBuilder compoundRootBuilder = new RootBuilder(isSdmRequired, isUpdate, resultStyle, context);
			// The DAPI builder, variant flag, converters and query tokens come from the last
			// part's call, because includedCall holds the call of the final loop pass.
			compoundRootBuilder.setCall(compoundRootBinding, targetPathSequenceNumbers, includedCall.getDapiBuilder(),
					resultStyle, includedCall.hasVariants(), includedCall.getConvertersByParamName(),
					includedCall.getQueryTokens());
		 	return compoundRootBuilder;
		}
	}

	/**
	 * Single-query path, also used for each compound part: tokenize, check the token limit,
	 * rewrite an id shorthand, splice in use queries, then parse into the new root unless only
	 * tokens are wanted.
	 */
	private static RootBuilder build(String query, String[] useDirPathNames, boolean isSdmRequired,
			ResultStyle resultStyle, boolean isSQLToJSON, boolean isUpdate, boolean isTokenizeOnly, boolean isExecute,
			boolean isIncluded, boolean isExternalCompound, Context context) {
		RootBuilder rootBuilder = new RootBuilder(isSdmRequired, isUpdate, resultStyle, context);
		// Tokenize
		String[] queryTokens = tokenize(query);
		if (Binding.IS_LOG) MessageController.log(FQCN, 1010L,
				"QUERY TOKENS " +  Arrays.toString(queryTokens), 10);
		// The limit applies only to the tokens of this query text, before expandId and use-query
		// expansion add more.
		if (queryTokens.length > MAX_TOKENS) {
			throw new IllegalArgumentException("Number of query tokens > " + MAX_TOKENS);
		}
		// Expand tokens
		String[] tokens = expand(useDirPathNames, expandId(queryTokens), context);
		// Build only if not tokenizing
		if (!isTokenizeOnly) {
			// Parse
			build(rootBuilder, tokens, context, isSQLToJSON);
			// Complete building binding tree
			if (!isIncluded || isExternalCompound) {
				// Skipped for internal compound parts; buildInternalCompound completes the merged
				// tree once all parts are added.
				completeBuild(rootBuilder, isSQLToJSON);
			}
		} else {
			// A tokenize-only result is a single row of expanded tokens, so compound callers
			// gather rows by taking index 0.
			rootBuilder.setCall(null, null, null, null, null, null, new String[][] { tokens });
		}
		return rootBuilder;
	}

	/**
	 * Parses the tokens by feeding each one to the current builder's on method and moving up or
	 * down the tree according to the builder returned. Natural-language criterion forms such as
	 * eq, next or in are first folded into one token with their operands, which advances i past
	 * the consumed tokens. The stack records which builder, with which modifiers, to return to at
	 * each closing parenthesis.
	 */
	private static void build(Builder builder, String[] tokens, Context context, boolean isSQLToJSON) {
		Stack<Object> stack = new Stack<Object>();
		String[] modifierTokens = null;
		String token = null;
		// The join point name carries isSQLToJSON so the two modes are kept apart; endJoinPoint is
		// reached only when no exception leaves the loop.
		MessageController.startJoinPoint("tokenProcessor:" + isSQLToJSON);
		boolean isFirstBuilder = true;
		int n = tokens.length;
		for (int i = 0; i < n; i++) {
			// Current token
			token = tokens[i];
			// Null slots are skipped; getNextToken also skips them when the lookahead is
			// recomputed.
			if (token != null) {
				// Next token
				String nextToken  = (i < n - 1) ? tokens[i + 1] : null;
				if (Binding.IS_LOG)
					MessageController.log(FQCN, 1001L,
							"TOKEN [" + token + "]" + (nextToken != null ? (" NEXT [" + nextToken + "]") : ""));
				// Get attribute for variable
				String[] resultTokens = DAPIBuilder.addVariable(builder, tokens, i, n, false, null, null, context);
				// addVariable returns a rewritten token array when it consumes a variable, and the
				// loop continues on that array with its new length.
				if (resultTokens != null) {
					tokens = resultTokens;
					n = resultTokens.length;
					if (builder != null && builder.builderType == BuilderType.SET) {
						// Under a SET builder the position steps back so the loop increment lands
						// on the same index, which now holds rewritten content.
						i--;
					}
				} else {
					// A closing parenthesis first closes a criterion group; only when the
					// criterion builder is ready to exit does it also pop the stack.
					if (")".equals(token)) {
						if (builder.builderType == BuilderType.CRITERIA) {
							// Close criterion parenthesis
							builder = builder.on(")", true);
							if (builder.builderType == BuilderType.CRITERIA) {
								// If not ready to exit criterion
								// Continue at the same level
								continue;
							}
						}
						// Exit parenthesis
						builder = onCloseParenthesis(builder, stack);
						continue;
					}
					// Handle WHERE at criterion level
					if (builder.builderType == BuilderType.CRITERIA && "WHERE".equalsIgnoreCase(token)) {
						// WHERE inside a criterion starts a new clause at the parent level, so the
						// current builder steps up before WHERE is fed.
						builder=builder.parentBuilder;
					}
					// Set only in the bracketed alias case below, and passed to getOperand with
					// each operand.
					String alias = null;
					// If first selection of variable arrive with URI parameters
					if (builder.builderType == BuilderType.CRITERIA && token.contains("#$")) {
						// Reverse template tokenization of #$ operator in criterion
						token = token.replace("#$", Op.in.opx + "$");
					} else
					// If not last token
					if (nextToken != null) {
						// Keeps the unaltered token for getOperand, because operator and operand
						// text get appended to token below.
						String aliasCandidate = token;
						// If criterion
						if (builder.builderType == BuilderType.CRITERIA) {
							String saveNextToken = null;
							// For a form like x# followed by a token ending in [, the # is
							// dropped, x becomes the alias, and the lookahead becomes the in
							// operator name so getOp treats it as an in operation.
							if (token.endsWith("#") && nextToken.endsWith("[")) {
								// Alias
								alias = token = token.substring(0, token.length() - "#".length());
								saveNextToken = nextToken;
								nextToken = Enums.Op.in.name();
								// Stepping back one makes the i += 2 below land on the bracket
								// token itself, so that token is passed as the operand start.
								i--;
							}
							// Expand natural language criterion syntax
							// Binary operation (eq, ne, from, to)
							String op = getOp(nextToken);
							// Example: tokens price, gt, 10 at i = 0 give the Op.gt symbol, i
							// becomes 2, and token becomes price plus that symbol plus the operand
							// getOperand reads at index 2, all as one token.
							if (op != null) {
								token += op;
								i += 2;
								if (i < n) {
									token += DAPIBuilder.getOperand(builder, tokens, alias, aliasCandidate, i, n, context);
								}
								// The lookahead is recomputed from the new position, except in the
								// alias case, where the saved bracket token is restored.
								nextToken = saveNextToken != null ? saveNextToken : getNextToken(tokens, i, n);
							} else {
								// Date operation
								op = getDateOp(nextToken);
								// next and last take two operands, at the original position plus 2
								// and plus 3, so i moves by 3 and each operand is appended only if
								// its index exists.
								if (op != null) {
									token += op;
									i += 3;
									if (i - 1 < n) {
										token += DAPIBuilder.getOperand(builder, tokens, alias, aliasCandidate, i - 1, n, context);
									}
									if (i < n) {
										token += DAPIBuilder.getOperand(builder, tokens, alias, aliasCandidate, i, n, context);
									}
									nextToken = getNextToken(tokens, i, n);
								}
							}
						// Else pass alias
						} else if (nextToken.equalsIgnoreCase("in")) {
							// Add syntax in
							token += '#';
							// Outside criteria, x in y becomes x# followed by y's operand, and x
							// into y becomes x@ followed by the operand, the same symbols tokenize
							// substitutes for these keywords.
							i += 2;
							if (i < n) {
								token += DAPIBuilder.getOperand(builder, tokens, alias, aliasCandidate, i, n, context);
							}
							nextToken = getNextToken(tokens, i, n);
						} else if (nextToken.equalsIgnoreCase("into")) {
							// Add syntax in@alias
							token += '@';
							i += 2;
							if (i < n)
								token += DAPIBuilder.getOperand(builder, tokens, alias, aliasCandidate, i, n, context);
							nextToken = getNextToken(tokens, i, n);
						}
					}
					// On processor
					Builder returnBuilder = builder.on(token, false, false, false, false, false, false, false, null, true, context);
					// If builder is criterion
					if (builder.builderType == BuilderType.CRITERIA && returnBuilder == null) {
						// Move to parent
						builder = builder.parentBuilder;
						// Process value in parent
						returnBuilder = builder.on(token, false, false, false, false, false, false, false, null, true, context);
					}
					// Runs once, for the builder returned by the first token fed to on; a null
					// builder passes the check.
					if (isFirstBuilder) {
						assertCachedRootDomType(returnBuilder, context);
						isFirstBuilder = false;
					}
					boolean isOpenParenthesis = "(".equals(nextToken);
					// If just returned builder for set
					boolean isPreprocessedBuilder = false;
					// A SET builder followed by ( takes a method parameter list: tokens from the (
					// (or from a [ right after it) up to the first ) are handed to onMethodParams,
					// with the returned builder when it has an entity update preprocessor.
					if (isOpenParenthesis && builder.builderType == BuilderType.SET
							 && (returnBuilder == builder
									 || (isPreprocessedBuilder = returnBuilder.binding.entityUpdatePreprocessorDef != null))) {
						// If only additional parameter is context (update parameter)
						int iFrom = i + ("[".equals(tokens[i + 2]) ? 2 : 1);
						int iTo = iFrom;
						while (!(iTo >= n || ")".equals(tokens[iTo]))) {
							iTo++;
						}
						((SetBuilder)builder).onMethodParams(isPreprocessedBuilder ? returnBuilder : null,
								tokens,	iFrom, iTo, context);
						// Jumps to the closing ), so the loop resumes after it; the lookahead is
						// refreshed in case another ( follows.
						i = iTo;
						if (i < n - 1) {
							nextToken = tokens[i + 1];
							isOpenParenthesis = "(".equals(nextToken);
						}
					}
					// Modifiers accumulate only while consecutive tokens are sort, GROUP, TOTAL or
					// aggregate-function names, and any other token resets the list to null.
					// Example: GROUP then TOTAL followed by ( reaches the parenthesis with both in
					// the list.
					modifierTokens = setModifierTokens(returnBuilder, token, modifierTokens, isOpenParenthesis);
					// The current builder changes or a parenthesis is entered only when modifiers
					// are pending, a different builder came back, or the builder is a criterion.
					if (modifierTokens != null
						|| returnBuilder != null && (returnBuilder != builder || builder.builderType == BuilderType.CRITERIA)) {
						if (isOpenParenthesis) {
							if (returnBuilder.builderType == BuilderType.ATTR) {
								Builder.assertOutOfSequence(nextToken);
							}
							i++;
							// A criterion group opens inside the criterion builder rather than on
							// the stack, and its ) is handled by the criterion branch above.
							if (returnBuilder.builderType == BuilderType.CRITERIA) {
								// Open criterion parenthesis
								builder = returnBuilder.on("(", false, false, false, false, false, false, false, null, true, context);
								continue;
							}
							// Enter parenthesis to push modifiers
							onOpenParenthesis(builder, modifierTokens, stack);
							// With modifiers pending, the current builder stays the same inside
							// the parentheses; without them, the builder just pushed is the one
							// restored at ), and parsing descends into returnBuilder.
							if (modifierTokens != null) {
								continue;
							}
						} else if (!returnBuilder.isScope()) {
							// A returned builder that is not a scope is not descended into unless
							// a parenthesis follows.
							continue;
						}
						builder = returnBuilder;
					}
				}
			}
		}
		MessageController.endJoinPoint("tokenProcessor:" + isSQLToJSON);
		if (builder != null) builder.assertOrphanModifier(token, false);
	}

	/**
	 * Returns the first non-null token after index i, or null when none remains before n.
	 */
	private static String getNextToken(String tokens[], int i, int n) {
		for (i++; i < n && tokens[i] == null; i++) {}
		return i < n ? tokens[i] : null;
	}

	/**
	 * complete finishes the tree before assertBindings walks it; the flag is true when either
	 * upsert mode is set on the root binding, and the new set is shared across that one walk.
	 */
	private static void completeBuild(RootBuilder rootBuilder, boolean isSQLToJSON) {
		MessageController.startJoinPoint("completeBuilder:" + isSQLToJSON);
		rootBuilder.complete();
		MessageController.endJoinPoint("completeBuilder:" + isSQLToJSON);
		// Identify and assert nested attributes whose property name collides with corresponding component
		// nested attributes property name
		rootBuilder.assertBindings(new HashSet<>(),
				rootBuilder.binding.isUpsertMode || rootBuilder.binding.isEntityUpsertMode);
	}

	// Modifiers
	private static String[] setModifierTokens(Builder builder, String token, String[] modifierTokens, boolean isOpenBracket) {
		// If new modifier found
	    // Pass modifiers to descendants only if not one-offs
		// GROUP, TOTAL, and sort are scoped internal modifiers
		if (isOpenBracket) {
			// When the token is followed by (, one-off modifiers on the returned builder are
			// promoted for this token and for every modifier accumulated before it, so they apply
			// to everything inside the brackets.
			applyToAllInBrackets(builder, token);
			if (modifierTokens != null) {
				for (String modifierToken : modifierTokens) {
					applyToAllInBrackets(builder, modifierToken);
				}
			}
		}
		return isSortModifier(token) ||
				"GROUP".equalsIgnoreCase(token) ||
				"TOTAL".equalsIgnoreCase(token) ||
				isAggregateFunctionModifier(token) ?
				ArrayUtil.appendElement(String.class, modifierTokens, token) : null;
	}

	/**
	 * Moves a one-off setting into its lasting field and clears the one-off, only when the token
	 * names that kind of modifier; the else chain handles at most one kind per call.
	 */
	private static void applyToAllInBrackets(Builder builder, String modifierToken) {
		// Assignments are deliberate
		if (builder.sortOneOff != null && isSortModifier(modifierToken)) {
			builder.sort = builder.sortOneOff;
			builder.sortOneOff = null;
		} else
		if (builder.isGroupOneOff && "GROUP".equalsIgnoreCase(modifierToken)) {
			builder.isGroup = builder.isGroupOneOff;
			builder.isGroupOneOff = false;
		} else
		if (builder.isTotalOneOff && "TOTAL".equalsIgnoreCase(modifierToken)) {
			builder.isTotal = builder.isTotalOneOff;
			builder.isTotalOneOff = false;
		} else
		if (builder.aggregateFunctionOneOff != null && isAggregateFunctionModifier(modifierToken)) {
			builder.aggregateFunction = builder.aggregateFunctionOneOff;
			builder.aggregateFunctionOneOff = null;
		} else
		if (builder.isRunningOneOff && "RUNNING".equalsIgnoreCase(modifierToken)) {
			builder.isRunning = builder.isRunningOneOff;
			builder.isRunningOneOff = false;
		} else
		if (builder.isCrossOneOff && "CROSS".equalsIgnoreCase(modifierToken)) {
			builder.isCross = builder.isCrossOneOff;
			builder.isCrossOneOff = false;
		} else
		if (builder.isExtOneOff && "ext".equalsIgnoreCase(modifierToken)) {
			builder.isExt = builder.isExtOneOff;
			builder.isExtOneOff = false;
		}
	}

	/**
	 * Each stack entry is either a bare Builder or a two-element array of builder and modifier
	 * tokens, and onCloseParenthesis tells them apart by type.
	 */
	@SuppressWarnings("unchecked")
	private static void onOpenParenthesis(Builder builder, String[] modifierTokens, Stack<Object> stack) {
		stack.push(modifierTokens != null ? new Object[] { builder, modifierTokens } : builder);
	}

	/**
	 * Pops the entry for the parenthesis being closed. A bare builder becomes current again; for
	 * an entry with modifiers, the lasting flags those tokens turned on are turned off on the
	 * pushed builder, and the builder passed in is returned.
	 */
	private static Builder onCloseParenthesis(Builder builder, Stack<Object> stack) {
		Object parent = stack.pop();
		if (parent instanceof Builder) {
			return (Builder)parent;
		}
		Builder parentBuilder = (Builder)((Object[])parent)[0];
		String[] modifierTokens = (String[])((Object[])parent)[1];
		// Suspend closed parenthesis modifiers
		for (String modifierToken : modifierTokens) {
			if ("GROUP".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isGroup = false;
			} else
			if ("TOTAL".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isTotal = false;
			} else
			if ("ROLLUP".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isRollup = false;
			} else
			if (isSortModifier(modifierToken)) {
				// A sort modifier resets grouping, totals, rollup and sort together.
				parentBuilder.isGroup = false;
				parentBuilder.isTotal = false;
				parentBuilder.isRollup = false;
				parentBuilder.sort = null;
			} else
			if (isAggregateFunctionModifier(modifierToken)) {
				parentBuilder.aggregateFunction = null;
			} else
			if ("RUNNING".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isRunning = false;
			} else
			if ("CROSS".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isCross = false;
			} else
			if ("ext".equalsIgnoreCase(modifierToken)) {
				parentBuilder.isExt = false;
			}
		}
		return builder;
	}

	/**
	 * Case-insensitive match against the Sort constant names; a null token matches nothing, and
	 * isAggregateFunctionModifier applies the same rule to AggregateFunction names.
	 */
	private static boolean isSortModifier(String token) {
		for (Sort value : BindingDef.Sort.values()) {
			if (value.name().equalsIgnoreCase(token)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAggregateFunctionModifier(String token) {
		for (AggregateFunction value : Enums.AggregateFunction.values()) {
			if (value.name().equalsIgnoreCase(token)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Request parameters become key/value pairs, Processor supplies the DAPI and its call as a
	 * two-element array, and the pairs are attached to the call.
	 */
	public static Call getCall(String name,	MultivaluedMap<String, String> params, String[] useDirPathNames,
			ResultStyle resultStyle, Integer iVariant, boolean isSQLToJSON, boolean isNotCache) {
		Object[][] useParams = getParams(name, params, useDirPathNames, resultStyle);
		Object[] dapiAndCall = Processor.getDapiAndCall(name, useDirPathNames, useParams, resultStyle,
				iVariant, isSQLToJSON, isNotCache);
		if (dapiAndCall == null) {
			throw new IllegalArgumentException("DAPI [" + name + "] not found");
		}
		Call call = (Call)dapiAndCall[1];
		call.addCallParams((DAPI)dapiAndCall[0], useParams);
		return call;
	}

	/**
	 * The p key gives positional keys numbered from 1 in value order, and other keys keep their
	 * name, with one pair per value. Example: p=a, p=b, x=c give {1,a}, {2,b}, {x,c}, with the
	 * order across keys following the map's iteration. Returns null for null params or when no
	 * pair is added.
	 */
	public static Object[][] getParams(String name,	MultivaluedMap<String, String> params, String[] useDirPathNames,
			ResultStyle resultStyle) {
		if (params == null) {
			return null;
		}
		Object[][] useParams = null;
		for (Entry<String, List<String>> entry : params.entrySet()) {
			String key = entry.getKey();
			if ("use".equalsIgnoreCase(key)) {	// Used to specify query as parameter
				continue;
			}
			List<String> values = entry.getValue();
			boolean isPositional = "p".equalsIgnoreCase(key);
			for (int i = 0, n = values.size(); i < n; i++) {
				useParams = addParam(isPositional ? (i + 1) : key, values.get(i), useParams);
			}
		}
		return useParams;
	}

	/**
	 * Strips at most one leading and one trailing quote of either kind, each checked separately,
	 * so 'abc" becomes abc and a lone quote becomes an empty string; non-string values pass
	 * unchanged.
	 */
	private static Object[][] addParam(Object key, Object value, Object[][] params) {
		if (value instanceof String) {
			if (((String)value).startsWith(DOUBLE_QUOTE) || ((String)value).startsWith(QUOTE)) {
				value = ((String)value).substring(1);
			}
			if (((String)value).endsWith(DOUBLE_QUOTE) || ((String)value).endsWith(QUOTE)) {
				value = ((String)value).substring(0, ((String)value).length() - 1);
			}
		}
		return ArrayUtil.appendElement(Object[].class, params, new Object[] { key, value });
	}

	//FIXME: Check for duplicate id
	private static String[] expandId(String[] tokens) {
		// Rewrites the shorthand Name value, where the second token is a number, a #-prefixed
		// literal or a $ symbol, into an id criterion. Queries with fewer than two tokens, or
		// whose second token is none of these, come back as given; a bracket is rewritten only if
		// it is empty or starts with id.
		if (tokens.length < 2) {
			return tokens;
		}
		int i = 1;
		int j = 3;
		String token =  tokens[i];
		// Deprecated
		if (token.equals("[")) {
			j = DAPIBuilder.getCloseBracketPosition(tokens, i, tokens.length);
			if (j > i + 1 && !"id".equalsIgnoreCase(tokens[i + 1])) {
				return tokens;
			}
		}
		// LHS literal
		else if (token.startsWith("#")) {
			// The # is dropped, so #abc becomes id=abc.
			token = token.substring(1);
		}
		// Symbol
		else if (token.startsWith("$$") || token.startsWith("$")) {
			// Nothing to do
		} else {
			// RHS literal
			try {
				// Any value Long accepts, such as 42 or -7, qualifies; anything else leaves the
				// tokens unchanged.
				Long.parseLong(token);
			} catch (NumberFormatException e) {
				return tokens;
			}
		}
		return expandId(tokens, token, i, false);
	}

	/**
	 * Wraps token as WHEREID ( id=token ), replacing tokens[i] when isInsert is false and
	 * inserting before it when true. Example: Order, 42 at i = 1 becomes Order, WHEREID, (, id=42,
	 * ), because ) goes in after the slot first, then ( and WHEREID are inserted at i, each
	 * pushing earlier inserts right.
	 */
	public static String[] expandId(String[] tokens, String token, int i, boolean isInsert) {
		tokens = ArrayUtil.insertElement(String.class, tokens, ")", isInsert ? i : i + 1);
		if (isInsert) {
			tokens = ArrayUtil.insertElement(String.class, tokens, "id=" + token, i);
		} else {
			tokens[i] = "id=" + token;
		}
		tokens = ArrayUtil.insertElement(String.class, tokens, "(", i);
		tokens = ArrayUtil.insertElement(String.class, tokens, "WHEREID", i);
		return tokens;
	}


	/**
	 * Replaces each token that names a file in a use directory with that file's tokens, expanded
	 * recursively, and keeps all other tokens. The result array is created only at the first
	 * match, copied from the tokens before it, so a query with no match returns the original
	 * array.
	 */
	private static String[] expand(String[] useDirPathNames, String[] tokens, Context context) {
		// If DAPI
		if (context.dapi != null) {
			// When the context carries a DAPI, the tokens are returned without use-query lookup.
			return tokens;
		}
		String[] resultTokens = null;
		for (int i = 0, n = tokens.length; i < n; i++) {
			String useQuery = getUseQuery(useDirPathNames, tokens[i]);
			if (useQuery == null) {
				if (resultTokens != null) {
					resultTokens = ArrayUtil.appendElement(String.class, resultTokens, tokens[i]);
				}
			} else {
				String[] predefinedTokens = expand(useDirPathNames, BuildManager.tokenize(useQuery), context);
				if (Binding.IS_LOG)
					MessageController.log(FQCN, 1010L,
							"PREDEFINED TOKENS " +  Arrays.toString(predefinedTokens), 10);
				// At index 0 there is no prefix to copy, so mergeArrays receives null as its first
				// array.
				if (resultTokens == null && i > 0) {
					resultTokens = Arrays.copyOf(tokens, i);
				}
				resultTokens = ArrayUtil.mergeArrays(String.class, resultTokens, predefinedTokens);
			}
		}
		return resultTokens != null ? resultTokens : tokens;
	}

	/**
	 * Directories are searched in the given order, and the first one with a matching file name
	 * wins.
	 */
	private static String getUseQuery(String[] useDirPathNames, String name) {
		if (useDirPathNames == null) {
			return null;
		}
		String useQuery = null;
		for (String useDirPathName : useDirPathNames) {
			useQuery = getUseQuery(useDirPathName, name);
			if (useQuery != null) {
				break;
			}
		}
		return useQuery;
	}

	/**
	 * Reads the file on first use and caches its text. The path is the directory string and the
	 * file name joined directly, so the directory string needs its own trailing separator.
	 */
	private static synchronized String getUseQuery(String useDirPathName, String name) {
		Map<String,String> namesAndQueries = useQueriesByDirPathNameAndQueryName.get(useDirPathName);
		if (namesAndQueries == null) {
			return null;
		}
		String query = namesAndQueries.get(name);
		if (query == null) {
			return null;
		}
		if (!LOAD.equals(query)) {
			return query;
		}
		query = FileUtil.readFileAsString(useDirPathName + name);
		namesAndQueries.put(name, query);
		return query;
	}

	/**
	 * Registers each directory not yet in the map, mapping every listed name to LOAD; a directory
	 * that does not exist throws IllegalArgumentException.
	 */
	private static synchronized void initUseQueryMap(String[] useDirPathNames) {
		if (useDirPathNames == null) {
			return;
		}
		for (String useDirPathName : useDirPathNames) {
			if (useQueriesByDirPathNameAndQueryName.get(useDirPathName) == null) {
				File useDir = new File(useDirPathName);
				if (!useDir.exists()) {
					throw new IllegalArgumentException("Directory [" + useDirPathName + "] doesn't exist");
				}
				Map<String,String> namesAndQueries = new HashMap<String,String>();	// Allow nulls
				useQueriesByDirPathNameAndQueryName.put(useDirPathName, namesAndQueries);
				for (String name : useDir.list()) {
					namesAndQueries.put(name, LOAD);
				}
			}
		}
	}

	/**
	 * Applies the context's CachedRootDomType restriction only when the builder's binding has a
	 * DOM type marked cacheable, passing that type's Java name; a null builder or binding skips
	 * the check.
	 */
	private static void assertCachedRootDomType(Builder builder, Context context) {
		if (builder != null && builder.binding != null && builder.binding.getDomType() != null
				&& builder.binding.getDomType().isCacheable) {
			context.assertAllowedSQLToJSON(SQLToJSONRestriction.CachedRootDomType,
					builder.binding.getDomType().getJavaTypeName());
		}
	}

	/**
	 * Maps criterion words to operator symbols case-insensitively; ge and from share one symbol,
	 * as do le and to, and any other word returns null, so the caller tries getDateOp next.
	 */
	private static String getOp(String token) {
		if (token.equalsIgnoreCase("eq")) {
			return Enums.Op.equals.opx;
		} else if (token.equalsIgnoreCase("ne")) {
			return Enums.Op.not.opx;
		} else if (token.equalsIgnoreCase("ge") || token.equalsIgnoreCase("from")) {
			return Enums.Op.from.opx;
		} else if (token.equalsIgnoreCase("gt")) {
			return Enums.Op.gt.opx;
		} else if (token.equalsIgnoreCase("le") || token.equalsIgnoreCase("to")) {
			return Enums.Op.to.opx;
		} else if (token.equalsIgnoreCase("lt")) {
			return Enums.Op.lt.opx;
		} else if (token.equalsIgnoreCase("like")) {
			return Enums.Op.like.opx;
		} else if (token.equalsIgnoreCase("in")) {
			return Enums.Op.in.opx;
		} else {
			return null;
		}
	}

	private static String getDateOp(String token) {
		if (token.equalsIgnoreCase("next")) {
			return CalendarUtil.DateOp.next.op;
		} else if (token.equalsIgnoreCase("last")) {
			return CalendarUtil.DateOp.last.op;
		} else {
			return null;
		}
	}


	//FIXME: Allow compound DAPIs with prefix. For example: "wherepush as x"
	private static String[] getIncludedQueries(String query,
			boolean isExternalCompound) {
		// Splits a compound query and gives each part the alias from the first segment. Example: x
		// INCLUDE Orders [id] INCLUDE Customers yields Orders  as  x [id] and Customers  as  x,
		// whose as tokenize then turns into &. A part that already has as after its first word
		// keeps it.
		String[] includedQueries = query.split(isExternalCompound ? " INCLUDEX " : " INCLUDE ");
		if (includedQueries.length == 1) {
			return null;
		}
		// A first segment containing a blank is not an alias, so the query is not treated as
		// compound.
		int iBlank = includedQueries[0].indexOf(" ");
		if (iBlank != -1) {
			return null;
		}
		String alias = includedQueries[0];
		includedQueries = Arrays.copyOfRange(includedQueries, 1, includedQueries.length);
		for (int i = 0, n = includedQueries.length; i < n; i++) {
			iBlank = includedQueries[i].indexOf(" ");
			// A part with no blank gets one appended, so the alias goes in at its end.
			if (iBlank == -1) {
				includedQueries[i] += " ";
				iBlank = includedQueries[i].length() - 1;
			}
			StringBuilder b = new StringBuilder(includedQueries[i].substring(0, iBlank + 1));
			// Blank is needed at either side of as whether it appears or not
			if (!includedQueries[i].substring(iBlank).toLowerCase().startsWith(" as ")) {
				b.append(" as ").append(" ").append(alias).append(" ");
			}
			b.append(includedQueries[i].substring(iBlank + 1));
			includedQueries[i] = b.toString();
		}
		return includedQueries;
	}



	// Tokenize a query with no accumulation, so that there is no possibility
	// of invalid token containing a prefix valid token.
	public static String[] tokenize(String query) {
		// Quoted literals are taken out first so the keyword and spacing rewrites below cannot
		// touch their text. When both quote kinds occur, only double-quoted literals are taken
		// out, and single quotes stay as ordinary characters.
		boolean hasQuotes = query.contains(QUOTE);
		boolean hasDoubleQuotes = query.contains(DOUBLE_QUOTE);
		List<String> stringLiterals = new ArrayList<String>();
		String s = (hasDoubleQuotes ? externalizeStringLiterals(query, DOUBLE_QUOTE, stringLiterals) :
			(hasQuotes ? externalizeStringLiterals(query, QUOTE, stringLiterals) : query));
		// Replace as, into and in keywords with their symbols
		s = (s + " ").replace(" as ", "&").replace("[as ", "[&").replace(" into ", "@").replace("[into ", "[@")
				.replace(" in ", "#").replace("[in ", "[#");
		// Remove extra spaces around delimiters
		s = StringUtil.removeExtraSpaces(s, DELIMITERS);
		// Put spaces around parentheses
		s = s.replace("(", " ( ").replace(")", " ) ").replace("[", " [ ").replace("]", " ] ");
		// Remove extra spaces
		s = StringUtil.removeExtraSpaces(s, "");
		// Split at space
		String[] tokens = s.trim().split(" ");
		// Example: Order in x(a) becomes Order#x(a) after keyword replacement, then gets blanks
		// around each bracket before being split at blanks. The trailing blank added before
		// replacement lets a keyword at the very end still match.
		return hasDoubleQuotes || hasQuotes ? restoreStringLiterals(tokens, stringLiterals) : tokens;
	}

	/**
	 * Replaces each quoted literal, quotes included, with the prefix plus a running index and
	 * stores its inner text in order. Example: a='x' and b='y' becomes a=stringliteral0 and
	 * b=stringliteral1, with x and y stored, given neither holds an operator symbol. Each search
	 * restarts at the start of s, which works because earlier literals no longer contain quotes;
	 * an unclosed quote throws.
	 */
	private static String externalizeStringLiterals(String s, String quote, List<String> stringLiterals) {
		int i = 0;
		int iOpenQuote;
		while ((iOpenQuote = s.indexOf(quote)) != -1) {
			int iCloseQuote = s.indexOf(quote, iOpenQuote + 1);
			if (iCloseQuote == -1) {
				throw new IllegalArgumentException("Missing closing quote");
			}
			String stringLiteral = s.substring(iOpenQuote + 1, iCloseQuote);
			// Every occurrence of each operator symbol inside the literal gets ||| in front unless
			// one is already there. The index then skips the inserted bars and one more character,
			// so the same occurrence is not found again.
			for (Op op : Op.values()) {
				int iOp = -1;
				while ((iOp = stringLiteral.indexOf(op.opx, iOp + 1)) != -1) {
					// Exclude if preceded by triple bars
					if (!stringLiteral.substring(0, iOp).endsWith("|||")) {
						stringLiteral = iOp == 0 ? "|||" + stringLiteral : 
							stringLiteral.substring(0, iOp) + "|||" + stringLiteral.substring(iOp);
						iOp += "|||".length() + 1;
					}
				}
			}
			stringLiterals.add(stringLiteral);
			s = (iOpenQuote > 0 ? s.substring(0, iOpenQuote) : "")
					+ STRING_LITERAL_STAND_IN_PREFIX + i++
					+ (iCloseQuote < s.length() - 1 ? s.substring(iCloseQuote + 1) : "");
		}
		return s;
	}

	// Restore stand-ins in reverse order, searching tokens backwards
	private static String[] restoreStringLiterals(String[] tokens, List<String> stringLiterals) {
		// Puts literal texts back from the highest index down, with one cursor moving from the
		// last token toward the first. Restoring stringliteral10 before stringliteral1 is searched
		// for keeps the shorter name from matching inside it, and because the cursor stays on a
		// matched token, two literals in one token are both found.
		int iToken = tokens.length - 1;
		for (int iStringLiteral = stringLiterals.size() - 1; iStringLiteral >= 0; iStringLiteral--) {
			String standIn = STRING_LITERAL_STAND_IN_PREFIX + iStringLiteral;
			String stringLiteral = stringLiterals.get(iStringLiteral);
			boolean isReplaced = false;
			while (iToken >= 0) {
				if (tokens[iToken].contains(standIn)) {
					tokens[iToken] = tokens[iToken].replace(standIn, stringLiteral);
					isReplaced = true;
					break;
				}
				iToken--;
			}
			if (!isReplaced) {
				throw new RuntimeException("Stand in " + standIn + " for " + stringLiteral + " not found");
			}
		}
		return tokens;
	}
}
