package com.syvitra.framework.common.util;

import java.util.Map;

public abstract class HtmlUtil
{
   /**
    * Encodes every character of the ignore list found in str as a numeric character reference.
    * Before that, each key of utilMap found in str is replaced by its value when the value's
    * first character is in the ignore list.
    * @param str the string to encode
    * @param defValue used instead of str when str is null or empty
    * @param ignoreList the characters to encode; if null, str is returned unchanged
    * @param utilMap maps strings to their replacements
    */
   public static String htmlEncode_Partial(String str, String defValue, String ignoreList, Map<String, String> utilMap)
   {
      if (str == null || str.length() == 0)
      {
         str = defValue == null ? "" : defValue;
      }

      int len = str.length();
      StringBuilder out = new StringBuilder((int) (len * 1.5));

      StringBuilder out_tmp = null;
      // When ignoreList is set, utilMap must be non-null and its matching values non-empty,
      // because charAt(0) is read.
      if (ignoreList != null)
      {
         for (String cStr : utilMap.keySet())
         {
            if (str.indexOf(cStr) != -1)
            {
               // if the mapped character is in the ignore list, replace the string with it.
               char c = utilMap.get(cStr).charAt(0);
               // The string is replaced only when the value's first character is encoded
               // afterwards, so that replacement becomes a numeric reference.
               if (ignoreList.indexOf(c) != -1)
               {
                  str = str.replace(cStr,utilMap.get(cStr));
               }
            }
         }
         len = str.length();
         char[] blankCharList = ignoreList.toCharArray();
         for(int cnt=0; cnt<len; cnt++)
         {
            char c = str.charAt(cnt);
            boolean bIgnoreChar = false;
            for(int t=0; t<ignoreList.length(); t++)
            {
               if(c == blankCharList[t])
               {
                  // For example, with ignoreList "<" the input "a<b" becomes "a&#60;b".
                  out.append("&#").append((int)c).append(';');
                  bIgnoreChar = true;
                  break;
               }
            }
            if (!bIgnoreChar)
            {
               out.append(c);
            }
         }
         out_tmp = out;
      }
      else
      {
         out_tmp = new StringBuilder(str);
      }
      return out_tmp.toString();
   }

   public static String decodeHTML(String input)
   {
      // Null input, or input without '&', is returned unchanged.
      if (input == null || input.indexOf('&') == -1)
      {
         return input;
      }
      // Entries are applied one after another in table order, so text produced by an earlier entry
      // can be matched by a later one.
      for (CharSequence[] replace : replaceCharSequence)
      {
         input = input.replace(replace[0], replace[1]);
      }
      return input;
   }

   public static final CharSequence[][] replaceCharSequence =
   {
         {"&lt;", "<"},
         {"&gt;", ">"},
         {"&amp;", "&"},
         {"&#147;", "\""},
         {"&#92;", "\\"},
         {"&#45;", "-"}
   };

}
