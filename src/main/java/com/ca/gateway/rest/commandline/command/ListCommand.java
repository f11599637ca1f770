/*
 * Implements the list command-line command. It registers a required item-type option and optional
 * parameters and filter options, and reads them in init once the command line is parsed. In run it
 * looks up the matching entity resource on the supplied REST client and prints one line per listed
 * item. The fields typeName, parameters and filter carry values from init to run, so init must
 * have completed before run is called. Every user-facing text comes from the strings table, which
 * each nested helper pair builds at class load.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.IdentityProviderFilterableLister;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ListCommand extends GatewayCommand {

   private static final Logger logger = Logger.getLogger(ListCommand.class.toString());

   /**
    * Set only by init from the type option; run uppercases it for lookup, so it must be non-null
    * by then.
    */
   private String typeName = null;

   /**
    * Both parameters and filter stay null when their options are absent; run passes parameters
    * through as-is and uses a null filter to select the unfiltered listing.
    */
   private String parameters = null;
   private String filter = null;


   /**
    * Long-only option (empty short name) that requires an argument with no upper limit on its
    * number of values; its name and description come from strings[6] and strings[8].
    */
   private final GMUOption parametersOption = new GMUOption("", strings[6], true, strings[8]) {
      static final long serialVersionUID = 6125558129406812456L;
       // Computed once when the anonymous class initialises, by passing the literal through its
       // own toChars and then xorChars.
       private static final String argName = xorChars(toChars("jX\"2~rX#\"&"));

       {
           this.setArgName(argName);
           this.setArgs(Option.UNLIMITED_VALUES);
       }

       // A one-character literal gets its character XORed with the default constant here and then
       // again with the index-0 constant in xorChars; longer literals pass through unchanged.
       private static char[] toChars(String string) {
           char[] ca = string.toCharArray();
           if(ca.length < 2) {
               ca[0] ^= 0x43;
           }
           return ca;
       }

       // Works on the array in place, so the caller's array is changed; interning returns the
       // canonical String instance for equal text.
       private static String xorChars(char[] ca) {
           int caLenth = ca.length;
           for(int i = 0; caLenth > i; ++i) {

               switch (i % 5) {
                   case 0:
                       ca[i] ^= 0x04;
                       break;
                   case 1:
                       ca[i] ^= 0x39;
                       break;
                   case 2:
                       ca[i] ^= 0x4f;
                       break;
                   case 3:
                       ca[i] ^= 0x57;
                       break;
                   default:
                       ca[i] ^= 0x43;
               }
           }
           return new String(ca).intern();
       }
   };
   /**
    * Built during field initialisation of every ListCommand: the description appends the bracketed
    * list of item type names from a freshly built REST client of a new APIApplication, e.g.
    * strings[9] followed by "[A, B]" for two types, so any failure in that client setup fails
    * construction.
    */
   private final GMUOption typeOption = new GMUOption("", strings[7], true, strings[9] + Arrays.toString(new APIApplication().getRESTManClientFactory().buildRESTMANClient().getApiEntityResourcesItemTypes().toArray())) {
      static final long serialVersionUID = -6588139809056150091L;
       private static final String argName = xorChars(toChars("5+\016i"));

       {
           this.setArgName(argName);
       }

       private static char[] toChars(String string) {
           char[] ca = string.toCharArray();
           if(ca.length < 2) {
               ca[0] ^= 0x08;
           }
           return ca;
       }

       private static String xorChars(char[] ca) {
           int caLenth = ca.length;
           for(int i = 0; caLenth > i; ++i) {

               switch (i % 5) {
                   case 0:
                       ca[i] ^= 0x41;
                       break;
                   case 1:
                       ca[i] ^= 0x52;
                       break;
                   case 2:
                       ca[i] ^= 0x7e;
                       break;
                   case 3:
                       ca[i] ^= 0x0c;
                       break;
                   default:
                       ca[i] ^= 0x08;
               }
           }
           return new String(ca).intern();
       }
   };
   /**
    * Uses the two-argument GMUOption constructor with strings[10] and strings[5]; the initializer
    * then limits it to exactly one argument.
    */
   private final GMUOption filterOption = new GMUOption(strings[10], strings[5]) {
      static final long serialVersionUID = 8877362472496484747L;
       private static final String argName = xorChars(toChars("\014(3i1\030?.V<"));

       {
           this.setArgName(argName);
           this.setArgs(1);
       }

       private static char[] toChars(String string) {
           char[] ca = string.toCharArray();
           if(ca.length < 2) {
               ca[0] ^= 0x58;
           }
           return ca;
       }

       private static String xorChars(char[] ca) {
           int caLenth = ca.length;
           for(int i = 0; caLenth > i; ++i) {

               switch (i % 5) {
                   case 0:
                       ca[i] ^= 0x7c;
                       break;
                   case 1:
                       ca[i] ^= 0x5a;
                       break;
                   case 2:
                       ca[i] ^= 0x5c;
                       break;
                   case 3:
                       ca[i] ^= 0x1f;
                       break;
                   default:
                       ca[i] ^= 0x58;
               }
           }
           return new String(ca).intern();
       }
   };

   public ListCommand(APIApplication application) {
      super(application);
   }

    @Override
    public String getCommandLineName() {
      return strings[0];
   }

   @Override
   protected Options getOptions() {
      Options options = super.getOptions();
      options.addOption(this.typeOption);
      options.addOption(this.parametersOption);
      options.addOption(this.filterOption);
      return options;
   }

   @Override
   protected void init() {
      super.init();
      if(this.hasOption(this.typeOption)) {
         this.typeName = this.getOptionValue(this.typeOption);

         if(this.hasOption(this.parametersOption)) {
            this.parameters = this.getOptionValue(this.parametersOption);
         }

         if(this.hasOption(this.filterOption)) {
            this.filter = this.getOptionValue(this.filterOption);
         }

      } else {
         throw new IllegalArgumentException(strings[4]);
      }
   }

   @Override
   public void run(RESTManClient client) throws Exception {
      // Lookup uses the uppercased name, so "abc" and "ABC" resolve the same resource; an unknown
      // name logs a warning and throws with the original spelling appended to strings[2].
      ApiEntityResource resource = client.getApiEntityResourceFromTypeName(this.typeName.toUpperCase());
      if(resource == null) {
         String errorString = strings[2]+ this.typeName;
         logger.log(Level.WARNING, errorString);
         throw new IllegalArgumentException(errorString);
      } else {
         ItemsListReferenceType items = null;

         // A filter is honoured only for resources implementing IdentityProviderFilterableLister;
         // with any other resource, supplying one is rejected with strings[3] rather than ignored.
         if(this.filter != null) {
            if(resource instanceof IdentityProviderFilterableLister) {
               items = ((IdentityProviderFilterableLister)resource).listItems(this.filter, this.parameters);
            } else {
               String errorString = strings[3]+ this.typeName;
               logger.log(Level.WARNING, errorString);
               throw new IllegalArgumentException(errorString);
            }
         } else {
            // Without a filter the generic listing is used, passing parameters even when null.
            items = resource.listItems(this.parameters);
         }

         // Each item prints as id, a tab, then name, e.g. id 12 and name x gives "12<TAB>x"; an
         // empty list prints nothing, while a null list is a failure reported with strings[1].
         if(items.getItem() != null) {
            for(ItemReferenceType item : items.getItem()) {
               this.out.println(item.getId() + "\t" + item.getName());
            }

         } else {
            throw new RuntimeException(strings[1]);
         }
      }
   }



   /**
    * Each entry is built once at class load by passing a literal through toChars and xorChars; the
    * indexes used above depend on this order.
    */
   private static final String[] strings = {
           xorChars(toChars("\016]n\032")),
           xorChars(toChars(",[=\007m\007YnNk\007@h\034w\007P")),
           xorChars(toChars("7Zv\000v\025Z=\007m\007Y=\032`\022Q'N")),
           xorChars(toChars("6\\xN\177\013Xi\013kB[m\032p\015Z=\007jBZr\0329\021Am\036v\020@x\0129\004[oNm\033DxT9")),
           xorChars(toChars("6\\xNm\033DxNv\022@t\001wB]nNk\007Eh\007k\007P")),
           xorChars(toChars("+Px\000m\013@dNi\020[k\007}\007F=\007}BCu\001j\007\024h\035|\020G=\017k\007\024q\007j\026QyN17gX<9\015Zq\0270")),
           xorChars(toChars("\022Uo\017t\007@x\034j")),
           xorChars(toChars("\026Mm\013")),
           xorChars(toChars("3Ax\034`BD|\034x\017Qi\013k\021\024m\017j\021QyNv\014\024i\0019\026\\xNu\013GiNz\003XqB9\007\032z@9\014Up\013$\004[r")),
           xorChars(toChars("+@x\0039\026Mm\0139\026[=\002p\021@&Nv\014Q=\001\177B")),
           xorChars(toChars("\004]q\032|\020"))
   };

    private static char[] toChars(String string) {
        char[] ca = string.toCharArray();
        if(ca.length < 2) {
            ca[0] ^= 0x19;
        }
        return ca;
    }

    /**
     * Worked cycle: in a six-character array, indexes 0 to 4 use the five constants in order and
     * index 5 wraps back to the first constant.
     */
    private static String xorChars(char[] ca) {
        int caLenth = ca.length;
        for(int i = 0; caLenth > i; ++i) {

            switch (i % 5) {
                case 0:
                    ca[i] ^= 0x62;
                    break;
                case 1:
                    ca[i] ^= 0x34;
                    break;
                case 2:
                    ca[i] ^= 0x1d;
                    break;
                case 3:
                    ca[i] ^= 0x6e;
                    break;
                default:
                    ca[i] ^= 0x19;
            }
        }
        return new String(ca).intern();
    }
}
