/*
 * Keeps a static registry of variants keyed by strings like APP#region#cobrand, where the part
 * before the last # names the parent and BASE at index 0 is the root, plus a list of config keys,
 * each bound to one variant. initVariants fills the registry from a config map. Lookups then turn
 * the current context's application and cobrand into a variant index, and getUseVariant walks the
 * parent chain to pick the closest customised alternative.
 */
package com.syvitra.framework.runtime.custom;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.ICobrandContext;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class Variant
{ // Static stuff
    public static boolean IS_LOG;
    public static final String
        // base metadata are treated as a special metadata name 
        BASE_SDM = "BASE",
        // Such delimiter is used to keep a format of the variant key APP#region#cobrand
        KEY_DELIM = "#";
    // SDM name suffix delimiter for a MDW file directory extension,
    // e.g. the variant key APP#region#cobrand gives the suffix APP.region.cobrand.
    private static final CharSequence DOMX_SUFFIX_DELIM = ".";
    
    public static final String DEFAULT_CONFIG_KEY = "DFT_CFG_KEY";
    
    /**
     * Variant key to index, written by the constructor, so it must be initialised before VARIANTS
     * below.
     */
    public static Map<String,Integer> VARIANT_INDEXES_BY_KEYS = new HashMap<String,Integer>();
    /**
     * Parallel to CONFIG_KEYS: holds the variant index that owns each config index.
     */
    public static Integer[] VARIANT_INDEXES_BY_CONFIG_INDEX;
    public static Map<String,Integer> CONFIG_INDEXES_BY_KEYS = new HashMap<String,Integer>();
    
    /**
     * BASE is built here at index 0 with no parent; static initialisers run in textual order, and
     * this constructor writes into VARIANT_INDEXES_BY_KEYS while the static block below needs
     * CONFIG_INDEXES_BY_KEYS to exist.
     */
    public static Variant[] VARIANTS = {new Variant(BASE_SDM, 0, null)};
    public static String[] CONFIG_KEYS;
    
    public final String key;
    public final Integer iVariant;
    public final Integer iParentVariant;
    /**
     * One bit per config index bound to this variant, set by addConfigKey.
     */
    public final BitSet isApplicableConfigs = new BitSet();
    
    static
    {
        // CONFIG_KEYS is still null here, so DEFAULT_CONFIG_KEY becomes config index 0, owned by
        // BASE.
        CONFIG_KEYS = VARIANTS[0].addConfigKey(DEFAULT_CONFIG_KEY);
    }

    public Variant(String key, Integer iVariant, Integer iParentVariant)
    {
        this.key = key;
        this.iVariant = iVariant;
        this.iParentVariant = iParentVariant;
        VARIANT_INDEXES_BY_KEYS.put(key, iVariant);
    }
    
    public String[] addConfigKey(String configKey)
    {
        // The new config index is the current config count, which keeps CONFIG_KEYS,
        // VARIANT_INDEXES_BY_CONFIG_INDEX and the index map aligned; a repeated key gets a further
        // index and the map then points at the newest one.
        int iConfig = CONFIG_KEYS != null? CONFIG_KEYS.length: 0;
        isApplicableConfigs.set(iConfig);
        CONFIG_KEYS = ArrayUtil.<String>appendElement(String.class, CONFIG_KEYS, configKey);
        CONFIG_INDEXES_BY_KEYS.put(configKey, iConfig);
        VARIANT_INDEXES_BY_CONFIG_INDEX =
        ArrayUtil.<Integer>appendElement(Integer.class, VARIANT_INDEXES_BY_CONFIG_INDEX, iVariant);
        return CONFIG_KEYS;
    }
    
    public static void initVariants(String[][] configMap)
    {
        if(configMap == null) return;
        // Example: with only BASE registered, the entry {"APP#12", "APP#eu"} creates APP (index 1,
        // parent 0) and APP#eu (index 2, parent 1), then binds config key APP#12 to config index 1
        // and variant 2.
        for(String[] entry: configMap)
        {
            if(entry.length > 2)
                throw new RuntimeException("Wrong config entry [" +
                    Arrays.toString(entry) + "]");
            // entry[entry.length == 1? 0: 1] - String variantKey
            // entry[0]                       - String configKey
            ensureVariant(entry[entry.length == 1? 0: 1]).addConfigKey(entry[0]);
        }
        log();
    }
    
    private static Variant ensureVariant(String variantKey)
    {
        // A known key returns its variant; otherwise the parent is resolved first, which may
        // create missing ancestors recursively, so a parent always gets a lower index than its
        // child.
        Integer iVariant = VARIANT_INDEXES_BY_KEYS.get(variantKey);
        Variant variant;
        if(iVariant != null)
            variant = VARIANTS[iVariant];
        else
        {
            Integer iParentVariant = getParentVariantIndex(variantKey);
            iVariant = VARIANTS.length;
            variant = new Variant(variantKey, iVariant, iParentVariant);
            VARIANTS = ArrayUtil.<Variant>appendElement(Variant.class, VARIANTS, variant);
        }
        return variant;
    }
    
    public static Variant[] getVariants()
    {
        return VARIANTS;
    }
    
    private static Variant getVariant(Integer iVariant)
    {
        return iVariant != null? VARIANTS[iVariant]: null;
    }
    
    public static Integer getParentVariantIndex(Integer iVariant)
    {
        Variant variant = getVariant(iVariant);
        // Null for a null index and for BASE, whose parent is null.
        return variant != null? variant.iParentVariant: null;
    }
    
    private static int getParentVariantIndex(String variantKey)
    {
        // The parent key is everything before the last #, and a key without # hangs directly under
        // BASE, e.g. APP#eu gives APP and APP gives index 0.
        int i = variantKey.lastIndexOf(KEY_DELIM);
        if (i == -1)
            return 0;
        else
            return ensureVariant(variantKey.substring(0, i)).iVariant;
    }

    public static Integer getVariantIndex(String variantKey)
    {
        return VARIANT_INDEXES_BY_KEYS.get(variantKey);
    }
    
    private static Integer getVariantIndexByConfigKey(String configKey)
    {
        Integer iConfig = getConfigIndex(configKey);
        return iConfig != null? VARIANT_INDEXES_BY_CONFIG_INDEX[iConfig]: null;
    }
    
    public static BitSet getApplicableConfigsByVariantIndex(Integer iVariant)
    {
        // Returns the variant's own BitSet, so changes made by callers alter the registry.
        return VARIANTS[iVariant].isApplicableConfigs;
    }
    
    private static Integer getConfigIndex(String configKey)
    {
        return CONFIG_INDEXES_BY_KEYS.get(configKey);
    }
    
    public static Integer getContextVariantIndex()
    {
        ICobrandContext context = ContextAccessorUtil.getContextAccessor();
        // A null cobrand id becomes the text null through concatenation, and a missing application
        // id falls back to BASE.
        String appId    = context.getApplicationId(),
               cobrand  = context.getCobrandId() + "";
        appId = appId != null? appId: BASE_SDM;
        // Null when no config key APP#cobrand has been registered.
        return getVariantIndexByConfigKey(appId + KEY_DELIM + cobrand);
    }
    
    public static String getDomDirExtVariantSuffix(Integer iVariant)
    {
        // Example: APP#eu#12 gives APP.eu.12. with a trailing dot.
        return VARIANTS[iVariant].key.replace(KEY_DELIM, DOMX_SUFFIX_DELIM) +
            DOMX_SUFFIX_DELIM;
    }
    
    private static void log()
    {
        // Silent unless IS_LOG is set; otherwise emits one message per variant, then one per
        // config key.
        if(!IS_LOG) return;
        
        final String FQCN = Variant.class.getName();
        
        for(Variant variant: VARIANTS)
            MessageController.
                log(FQCN, 1000L, variant.toString(), 10);
        
        for(int iKey = 0, nKeys = CONFIG_KEYS.length; iKey < nKeys; iKey++)
            MessageController.
                log(FQCN, 1001L, "CONFIG_KEY " + iKey + " " + CONFIG_KEYS[iKey], 10);
    }
    
    // Instance stuff
    
    @Override
    public String toString()
    {
        // Example: SDM_VARIANT 2 1 APP#eu {1}.
        return "SDM_VARIANT " +
            iVariant + " " +
            iParentVariant +
            " " + key +
            " " + isApplicableConfigs;
    }

    /**
     * Returns the alternative whose index equals iVariant, or else the one matching the nearest
     * ancestor of iVariant; the holder itself comes back when it has no alternatives or none
     * match.
     */
    public static <T extends ICustomizable<T>> T getUseVariant(T variants, 
        Integer iVariant, BitSet bsHasVariants)
    {
        // A null request is treated as BASE.
        if (iVariant == null) iVariant = 0;

        T useVariant = null;
        int level = Integer.MAX_VALUE;
        if (variants.getVariants() == null) return variants;
        
        for (T variant : variants.getVariants())
        {
            Integer iUseVariant = variant.getVariantIndex();
            // Records each scanned alternative's index; scanning stops at an exact match, so
            // alternatives after it are not recorded.
            if(bsHasVariants != null) 
                bsHasVariants.set(iUseVariant);
            if (iVariant.equals(iUseVariant))
            {
                useVariant = variant;
                break;
            }
            Integer iAncestorVariant = iVariant;
            // level holds the ancestor distance of the best match so far, and the walk goes at
            // most level-1 steps, so only a strictly closer ancestor replaces it. Example: request
            // 3 with chain 3→2→1→0 and alternatives 1 then 2: alternative 1 matches at distance 2,
            // then 2 matches at distance 1 and wins.
            for(int l = 1; l < level; l++)
            {
                iAncestorVariant = getParentVariantIndex(iAncestorVariant);
                // The walk ends past BASE, whose parent is null.
                if(iAncestorVariant == null)
                    break;
                if (iAncestorVariant.equals(iUseVariant))
                {
                    level = l;
                    useVariant = variant;
                    break;
                }
            }
        }
        return useVariant != null ? useVariant : variants;
    }
    
    public static String getVariantKey(Class<?> clazz)
    {
        String
            pathName = clazz.getName(),
            name = clazz.getSimpleName(),
            superPathName = null;

        for (;;)
        {
            // Climbs while the simple name repeats, so superPathName ends as the farthest such
            // ancestor; it stays null, and an exception follows, when the direct superclass has
            // another simple name.
            clazz = clazz.getSuperclass();
            if (!name.equals(clazz.getSimpleName()))
            {
                break;
            }
            superPathName = clazz.getName();
        }
        if(superPathName == null) assertVariantKey(superPathName);
        
        // iStart is just past the third dot and iEnd sits at the second-to-last dot. Example:
        // x.y.z.APP.eu.dom.Foo extending x.y.z.dom.Foo has matching prefix x.y.z. and tail
        // .dom.Foo, giving the key APP#eu.
        int
            iStart = pathName.indexOf(".", 1 + pathName.indexOf(".", 1 + pathName.indexOf(".")))+1,
            iEnd = pathName.lastIndexOf(".", -1 + pathName.lastIndexOf("."));

        if(!pathName.substring(0, iStart).equals(superPathName.substring(0, iStart)) ||
           !pathName.substring(iEnd).equals(superPathName.substring(iStart-1)))
        {
            assertVariantKey(superPathName);
        }
        return pathName.substring(iStart, iEnd).replace(".", KEY_DELIM);
    }
    
    private static void assertVariantKey(String pathName)
    {
        throw new RuntimeException("Failed to get a variant key for [" + pathName + "]");
    }
}
