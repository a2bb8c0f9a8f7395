package com.syvitra.framework.common.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Relaxed matching of identifier names: case, "is" prefixes, camel-case word order, abbreviations,
 * past tense, synonyms, merged words and Date/Time suffixes.
 */
public abstract class NameUtil
{
    private static String VOWELS = "aeiouy";
    private static final String IS ="is";
    
    /**
     * Match two names, considering inversion or an optional prefix qualifier.
     *   
     * @param name1
     * @param name2
     * @param qualifier
     * {@value true} if a match between the two names
     */
    public static boolean isMatch(String name1, String name2, String qualifier)
    {
        if(isMatch(name1, name2))
            return true;
        return isQualifiedMatch(name1, name2, qualifier, false) 
            || isQualifiedMatch(name2, name1, qualifier, false);
    }
    
    /**
     * Match two names, takiing into account a qualifier and its decomposition into words in CamelCase.
     *   
     * @param name1
     * @param name2
     * @param qualifier
     * @param isQualifierPart whether qualifier is part of the original one
     * {@value true} if a match between the two names
     */
    private static boolean isQualifiedMatch(String name1, String name2, String qualifier, boolean isQualifierPart)
    {
        if(name1 == null || qualifier == null || name2 == null)
            return false;
        // Every occurrence of the qualifier is removed, not just a leading one, before the relaxed
        // match is tried.
        if(name1.contains(qualifier) && isMatch(name1.replace(qualifier, ""), name2))
            return true;
        if(!isQualifierPart)
        {
            // Each camel-case word of a multi-word qualifier is tried on its own. Passing true
            // stops a second split, so the recursion goes only one level deep.
            String[] qualifierParts = StringUtil.splitCamelCase(qualifier);
            if(qualifierParts.length > 1)
                for(String qualifierPart : qualifierParts)
                    if(isQualifiedMatch(name1, name2, qualifierPart, true))
                        return true;
        }
        return false;
    }
    
    /**
     * Match two names, considering various transformations.
     * 
     * @param name1
     * @param name2
     * {@value true} if a match between the two names
     */
    public static boolean isMatch(String name1, String name2)
    {
        // Cheapest test first. The relaxed tests are not symmetric, so each is run in both
        // directions.
        return name1.equalsIgnoreCase(name2)
            || isMatchNotEqual(name1, name2) || isMatchNotEqual(name2, name1)
            || isMatchBoolean(name1, name2) || isMatchBoolean(name2, name1)
            || isMatchDateTime(name1, name2) || isMatchDateTime(name2, name1);
    }
    
    /**
     * Match two names or their "is" variants as relaxed decomposition.
     *  
     * @param name1
     * @param name2
     * @return true if a match is found
     */
    private static boolean isMatchNotEqual(String name1, String name2)
    {
        if(isIsMatchNotEqual(name1, name2))
            return true;
        // Only one side loses its "is" prefix, name1 first, then the split-word match is retried.
        if(name1.toLowerCase().startsWith(IS))
            name1 = name1.substring(IS.length());
        else if(name2.toLowerCase().startsWith(IS))
            name2 = name2.substring(IS.length());
        else
            return false;
        return isIsMatchNotEqual(name1, name2);
    }
    
    private static boolean isIsMatchNotEqual(String name1, String name2)
    {
        String[] parts1 = StringUtil.splitCamelCase(name1);
        String[] parts2 = StringUtil.splitCamelCase(name2);
        if(isMatchNotEqual(parts1, parts2, false)) 
            return true;
        else if(isMatchWithPartMerge(parts1, parts2))
            return true;
        else
        {
            // Sorting in place is harmless here because these arrays were created just above.
            // Retrying the merge on sorted words changes which remainder is compared.
            Arrays.sort(parts1);
            Arrays.sort(parts2);
            return isMatchWithPartMerge(parts1, parts2);
        }
    }

    /**
     * Match two arrays of strings as relaxed decomposition.
     * 
     * @param parts1
     * @param parts2
     * @param isSorted
     * @return true if a match is found
     */
    private static boolean isMatchNotEqual(String[] parts1, String[] parts2, boolean isSorted)
    {
        // Word counts must be equal. At the first mismatch in the original order, one retry is
        // made on sorted copies; isSorted stops any further retry.
        if(parts1.length != parts2.length) return false;
        for(int index1 = 0, n = parts1.length; index1 < n; index1++)
        {
            String part1 = parts1[index1];
            String part2 = parts2[index1];
            if(isMatchParts(part1, part2)) continue;
            else if(isSorted) return false;
            else
            {
                // Copies keep the caller's word order intact for its later merge attempts.
                String[] clonedParts1 = parts1.clone();
                String[] clonedParts2 = parts2.clone();
                Arrays.sort(clonedParts1);
                Arrays.sort(clonedParts2);
                return isMatchNotEqual(clonedParts1, clonedParts2, true);
            }
        }
        return true;
    }
    
    /**
     * Match two words as relaxed comparison.
     * 
     * @param part1
     * @param part2
     * @return true if a match is found
     */
    private static boolean isMatchParts(String part1, String part2)
    {
        return part1.equalsIgnoreCase(part2)
            || isAbbreviation(part1, part2) || isAbbreviation(part2, part1)
            || isPastTense(part1, part2) || isPastTense(part2, part1)
            || isSynonym(part1, part2);
    }

    /* synonyms */
    private static Map<String, String> SYNONYMS = new HashMap<String, String>();
    static
    {
        String[][] pairs = {
            {"enabled", "supported"},
        };
        for(String[] pair : pairs)
        {
            SYNONYMS.put(pair[0], pair[1]);
            // Both directions are stored so that a lookup from either word finds the other.
            SYNONYMS.put(pair[1], pair[0]);
        }
    };
    
    /**
     * Match two words as synonyms.
     * 
     * @param part1
     * @param part2
     * @return true if a match is found
     */
    private static boolean isSynonym(String part1, String part2)
    {
        // Lookup is by lowercased word. With no entry, a Boolean is compared to a String, which is
        // never equal, so the result is false.
        return (SYNONYMS.get(part1.toLowerCase()) == null ? Boolean.valueOf(false) : (Serializable) SYNONYMS.get(part1.toLowerCase())).equals(part2.toLowerCase());
    }

    /**
     * Match two words as one being an abbreviation of another.
     * 
     * @param name1
     * @param name2
     * @return true if a match is found
     */
    private static boolean isAbbreviation(String name1, String name2)
    {
        int length1, length2, index1, index2;
        
        // Empty words never match, and both words must start with the same letter.
        if(name1.length() == 0 || name2.length() == 0 || name1.charAt(0) != name2.charAt(0))
            return false;
        
        // Afterwards name1 is the shorter word.
        if(name2.length() < name1.length())
        {
            String tmp = name1;
            name1 = name2;
            name2 = tmp;
        }
        
        length2 = name2.length();
        index1 = index2 = 0;
        // Each letter of the shorter word must occur, in order and ignoring case, in the longer
        // one; for example "cnt" in "count" is true.
        for(length1 = name1.length(); index1 < length1; index1++)
        {
            Character ch = Character.toLowerCase(name1.charAt(index1));
            for(; index2 < length2; index2++)
                if(ch == Character.toLowerCase(name2.charAt(index2)))
                    break;
            // When the letters are not found in order, both words are compared with vowels and
            // repeats removed, and the shorter one must keep more than 3 letters.
            if(index2 >= length2)
            {
                name1 = removeVowelsAndDuplicates(name1);
                return name1.length() > 3 && name1.equalsIgnoreCase(removeVowelsAndDuplicates(name2));
            }
            index2++;
        }
        return true;
    }
    
    /**
     * Remove vowels and duplicate letters.
     * 
     * @param name
     * @return processed name
     */
    private static String removeVowelsAndDuplicates(String name)
    {
        // '&' is never a lowercase letter, so the first consonant is always kept. Repeats are
        // checked against the last kept consonant, so "address" becomes "drs".
        char previousCh = '&';
        StringBuilder b = new StringBuilder();
        for(int i = 0, n = name.length(); i < n; i++)
        {
            Character ch = Character.toLowerCase(name.charAt(i));
            if(VOWELS.indexOf(ch) != -1)
                continue;
            if(ch == previousCh)
                continue;
            b.append(ch);
            previousCh = ch;
        }
        return b.toString();
    }
    
    // name1 ends in "ed" where name2 ends in "s" or "es" on the same stem
    private static boolean isPastTense(String name1, String name2)
    {
        String suffix;
        // Both words need more than 5 characters. "es" is tried before "s", and the stem
        // comparison is case-sensitive. For example "enabled" and "enables" share the stem
        // "enabl".
        return name1.length() > 5 && name2.length() > 5 && name1.endsWith("ed")
            && ((suffix = name2.endsWith("es") ? "es" : 
               (name2.endsWith("s") ? "s" : null)) != null
               && name1.substring(0, name1.lastIndexOf("ed")).equals(name2.substring(0, name2.lastIndexOf(suffix))));
    }
    
    /**
     * Merge 2 parts to match another.
     * 
     * @param parts1
     * @param parts2
     * @return true if a match is found
     */
    private static boolean isMatchWithPartMerge(String[] parts1, String[] parts2)
    {
        // Finds a word in parts1 that equals, ignoring case, two distinct words of parts2 joined
        // in either order. It removes those three words and matches the rest; for example
        // ["Timestamp"] and ["Time","Stamp"] leave two empty arrays, which match.
        for(int index1 = 0, length1 = parts1.length; index1 < length1; index1++)
            for(int index2 = 0, length2 = parts2.length; index2 < length2; index2++)
            {
                if(parts1[index1].equals(parts2[index2]))
                    continue;
                for(int index2b = 0, length2b = parts2.length; index2b < length2b; index2b++)
                {
                    if(parts1[index1].equals(parts2[index2b])
                        || index2 == index2b)
                        continue;
                    if(parts1[index1].equalsIgnoreCase(parts2[index2] + parts2[index2b])
                        || parts1[index1].equalsIgnoreCase(parts2[index2b] + parts2[index2]))
                    {
                        parts1 = ArrayUtil.removeElement(String.class, parts1, index1);
                        parts2 = ArrayUtil.removeElement(String.class, parts2, index2);
                        // Removing index2 shifts later elements down by one, so index2b is
                        // adjusted.
                        parts2 = ArrayUtil.removeElement(String.class, parts2, index2 < index2b ? index2b - 1 : index2b);
                        // Only the first merge found is tried; its result is final.
                        return isMatchNotEqual(parts1, parts2, false);
                    }
                }
            }
        return false;
    }
    
    /**
     * Match a boolean name "is"-less suffix.
     * 
     * @param name1
     * @param name2
     * @return true if a match is found
     */
    private static boolean isMatchBoolean(String name1, String name2)
    {
        // For example "isActive" matches "active", ignoring case.
        return name1.equalsIgnoreCase(IS + name2);
    }

    /**
     * Match split matching Date and Time suffixes.     
     * 
     * @param name1
     * @param name2
     * @return true if a match is found
     */
    private static boolean isMatchDateTime(String name1, String name2)
    {
        // Suffixes and prefixes are case-sensitive; for example "startDate" matches "startTime".
        return name1.endsWith("Date") && name2.endsWith("Time")
            && name1.substring(0, name1.lastIndexOf("Date")).equals(name2.substring(0, name2.lastIndexOf("Time")));
    }
    
    /**
     * Trim prefix from a name.
     * 
     * @param name
     * @param prefix
     * @return pruned name or null if no such prefix in the name
     */
    public static String trimPrefix(String name, String prefix)
    {
        // The prefix test ignores case, but the prefix is removed by length. Returns null when the
        // prefix is absent.
        return name.toLowerCase().startsWith(prefix.toLowerCase()) ? name.substring(prefix.length()) : null;
    }

    /**
     * Trim suffix from a name.
     * 
     * @param name
     * @param suffix
     * @return pruned name or null if no such suffix in the name
     */
    public static String trimSuffix(String name, String suffix)
    {
        // Because the name ends with the suffix, the last index equals the name length minus the
        // suffix length; for example "orderId" and "id" give "order".
        return name.toLowerCase().endsWith(suffix.toLowerCase()) ? name.substring(0, name.toLowerCase().lastIndexOf(suffix.toLowerCase())) : null;
    }
    
}
