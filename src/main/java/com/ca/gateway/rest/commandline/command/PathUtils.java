/*
 * Converts between slash-separated path strings and arrays of path elements, using a backslash
 * escape so an element can contain '/'. getPathElements splits, getEscapedPathString joins while
 * escaping, and getPathString joins without escaping.
 */
package com.ca.gateway.rest.commandline.command;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {

   /*
   * Returns an array of the elements of a path, by splitting the path by '/'.
   *
   * '\' can be used to escape '/' to get a path element containing a '/'.
   *
   * e.g., /in/a\/path -> ["in", "a/path"]
   */
   public static String[] getPathElements(String path) {
      List<String> pathElements = new ArrayList<>();
      StringBuffer element = new StringBuffer();

      // Empty elements are dropped, so "//a//b/" and "a/b" both give ["a", "b"], and "" or "/"
      // give an empty array; a backslash copies the next character literally, including another
      // backslash.
      for(int i = 0; i < path.length(); ++i) {
         char c = path.charAt(i);
         if(c == '/') {
            if(element.length() > 0) {
               pathElements.add(element.toString());
            }

            element = new StringBuffer();
         } else if(c == '\\') {
            // Steps past the backslash so the loop's own increment then moves beyond the escaped
            // character.
            ++i;
            if(i < path.length()) {
               element.append(path.charAt(i));
            } else {
               //There is no next character to escape.
               throw new IllegalArgumentException(strings[2] + path);
            }
         } else {
            element.append(c);
         }
      }

      if(element.length() > 0) {
         pathElements.add(element.toString());
      }

      return pathElements.toArray(new String[pathElements.size()]);
   }

   /**
    * Every element is prefixed with '/', and its backslashes and slashes are replaced by the
    * strings[1] and strings[0] sequences. An empty element still adds a lone '/', and an empty
    * array yields "".
    */
   public static String getEscapedPathString(String[] pathElements) {
      StringBuffer escapedPathString = new StringBuffer();
      StringBuffer escapedPathElement = new StringBuffer();

      for(int i = 0; i < pathElements.length; ++i) {
         String pathElement = pathElements[i];

         for(int j = 0; j < pathElement.length(); ++j) {
            char c = pathElement.charAt(j);
            if(c == '\\') {
               escapedPathElement.append(strings[1]);
            } else if(c == '/') {
               escapedPathElement.append(strings[0]);
            } else {
               escapedPathElement.append(c);
            }
         }

         escapedPathString.append("/");
         escapedPathString.append(escapedPathElement.toString());
         // Reset per element so escaped text from one element never carries into the next.
         escapedPathElement = new StringBuffer();
      }

      return escapedPathString.toString();
   }

   /**
    * Elements are joined raw, so ["a/b"] gives "/a/b", which getPathElements would split into
    * ["a", "b"].
    */
   public static String getPathString(String[] pathElements) {
      StringBuffer pathString = new StringBuffer();

      for(int i = 0; i < pathElements.length; ++i) {
         String pathElement = pathElements[i];
         pathString.append("/");
         pathString.append(pathElement);
      }

      return pathString.toString();
   }

   /**
    * Escape replacements and the prefix of the trailing-backslash error, built at class load.
    */
   private static final String[] strings = {
           xorChars(toChars("`\027")),
           xorChars(toChars("`d")),
           xorChars(toChars("lY\1774\013YVo/\013KQ\1774\013]V+9X_Y{9\013_Pj.J_Ln.\021\034"))
   };

    private static char[] toChars(String string) {
        char[] ca = string.toCharArray();
        if(ca.length < 2) {
            ca[0] ^= 0x2b;
        }
        return ca;
    }

    /**
     * Same five-constant XOR cycle as the other command classes, with this class's own constants;
     * a one-character literal is first XORed with the default constant in toChars.
     */
    private static String xorChars(char[] ca) {
        int caLenth = ca.length;
        for(int i = 0; caLenth > i; ++i) {

            switch (i % 5) {
                case 0:
                    ca[i] ^= 0x3c;
                    break;
                case 1:
                    ca[i] ^= 0x38;
                    break;
                case 2:
                    ca[i] ^= 0x0b;
                    break;
                case 3:
                    ca[i] ^= 0x5c;
                    break;
                default:
                    ca[i] ^= 0x2b;
            }
        }
        return new String(ca).intern();
    }
}
