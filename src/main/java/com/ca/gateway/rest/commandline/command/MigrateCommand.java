/*
 * Abstract base for migration commands that adds two single-argument passphrase options and a
 * Base64 helper on top of GatewayCommand. Nothing in this class adds the options to an Options
 * set, reads them or fills encryptionPassphrase, so subclasses must do that. Option texts and the
 * charset name are built at class load by passing literals through this class's toChars and
 * xorChars.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Base64;

public abstract class MigrateCommand extends GatewayCommand {

   /**
    * Protected and unset here, so it stays null until a subclass assigns it.
    */
   protected String encryptionPassphrase;
   /**
    * Option built from strings[3] and strings[1], taking exactly one argument under the argument
    * name computed below.
    */
   protected GMUOption encryptionPassphraseOpt = new GMUOption(strings[3], strings[1]) {
      static final long serialVersionUID = 2026335644143430517L;
       private static final String argName = xorChars(toChars("y}_3t"));

       {
           this.setArgs(1);
           this.setArgName(argName);
       }

       private static char[] toChars(String string) {
           char[] ca = string.toCharArray();
           if(ca.length < 2) {
               ca[0] ^= 0x1a;
           }
           return ca;
       }

       private static String xorChars(char[] ca) {
           int caLenth = ca.length;
           for(int i = 0; caLenth > i; ++i) {

               switch (i % 5) {
                   case 0:
                       ca[i] ^= 0x0d;
                       break;
                   case 1:
                       ca[i] ^= 0x12;
                       break;
                   case 2:
                       ca[i] ^= 0x34;
                       break;
                   case 3:
                       ca[i] ^= 0x56;
                       break;
                   default:
                       ca[i] ^= 0x1a;
               }
           }
           return new String(ca).intern();
       }
   };
   /**
    * Second passphrase option, built from strings[2] and strings[0] and configured the same way
    * with its own argument name.
    */
   protected GMUOption plaintextEncryptionPassphraseOpt = new GMUOption(strings[2], strings[0]) {
      static final long serialVersionUID = -53607514538199453L;
       private static final String argName = xorChars(toChars("e9$0b}*60w"));

       {
           this.setArgs(1);
           this.setArgName(argName);
       }

       private static char[] toChars(String string) {
           char[] ca = string.toCharArray();
           if(ca.length < 2) {
               ca[0] ^= 0x12;
           }
           return ca;
       }

       private static String xorChars(char[] ca) {
           int caLenth = ca.length;
           for(int i = 0; caLenth > i; ++i) {

               switch (i % 5) {
                   case 0:
                       ca[i] ^= 0x15;
                       break;
                   case 1:
                       ca[i] ^= 0x58;
                       break;
                   case 2:
                       ca[i] ^= 0x57;
                       break;
                   case 3:
                       ca[i] ^= 0x43;
                       break;
                   default:
                       ca[i] ^= 0x12;
               }
           }
           return new String(ca).intern();
       }
   };

   public MigrateCommand(APIApplication application) {
      super(application);
   }

   /**
    * Converts the text to bytes with the shared charset, Base64-encodes them, then turns the
    * Base64 bytes back into a String with that same charset. One input byte gives four output
    * characters ending in "==", while three bytes give four with no padding. A null text throws
    * NullPointerException.
    */
   protected String encodeBase64(String text) {
      byte[] b64bytes = Base64.encode(text.getBytes(charset));
      return charset.decode(ByteBuffer.wrap(b64bytes)).toString();
   }



   /**
    * The two options above depend on these indexes, so reordering swaps their names and
    * descriptions.
    */
   private static final String[] strings = {
           xorChars(toChars("4\0148\012_\014\037*\012JD\013$\013\017\001\003(\013V\024\031.\035\017\027\010(\013J\020\036gYN\027M;\025N\015\003k\015J\034\031")),
           xorChars(toChars("4\0148\012_\014\037*\012JD\013$\013\017\001\003(\013V\024\031.\035\017\027\010(\013J\020\036gYN\027M*\027\017\001\003(\026K\001=*\012\\\023\0029\035\017\020\002 \034A")),
           xorChars(toChars("\024\001*\020A\020\0103\015j\012\0169\000_\020\004$\027\177\005\0368\011G\026\0148\034")),
           xorChars(toChars("\001\003(\013V\024\031\"\026A4\0148\012_\014\037*\012J"))
   };

   /**
    * Resolved once at class load; Charset.forName throws if the built name is unsupported, which
    * would fail class initialisation.
    */
   private static final Charset charset = Charset.forName(xorChars(toChars("19\015T\027")));

    private static char[] toChars(String string) {
        char[] ca = string.toCharArray();
        if(ca.length < 2) {
            ca[0] ^= 0x2f;
        }
        return ca;
    }

    /**
     * Each character is XORed in place with one of five constants chosen by index modulo 5, and
     * the result is interned.
     */
    private static String xorChars(char[] ca) {
        int caLenth = ca.length;
        for(int i = 0; caLenth > i; ++i) {

            switch (i % 5) {
                case 0:
                    ca[i] ^= 0x64;
                    break;
                case 1:
                    ca[i] ^= 0x6d;
                    break;
                case 2:
                    ca[i] ^= 0x4b;
                    break;
                case 3:
                    ca[i] ^= 0x79;
                    break;
                default:
                    ca[i] ^= 0x2f;
            }
        }
        return new String(ca).intern();
    }
}
