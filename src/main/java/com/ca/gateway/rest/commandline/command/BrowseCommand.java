/*
 * Gateway command that lists the palette folder tree. init reads the options: either a folder path
 * or a node id, which exclude each other, plus a recursive flag and a show-ids flag. run fetches
 * the palette tree from the folder resource, picks the starting node, prints a header line for it
 * and then calls printChildren. printChildren prints each child through printNode and descends
 * only when recursive is set. All output goes to the inherited out stream.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

/**
 * Browse command
 */
public class BrowseCommand extends GatewayCommand {
	private static final Logger log = Logger.getLogger(BrowseCommand.class.getName());
	
  /**
   * Set by init and read by run and the print methods; null or false means the option was not
   * given.
   */
  private String folderPath = null;
  private String nodeId = null;
  private boolean recursive = false;
  private boolean showIds = false;
  
  /**
   * Anonymous GMUOption subclass whose instance initializer sets the argument name and one
   * argument value. It carries its own decode helpers for its static argName.
   */
  private static final Option pathOption = new GMUOption( xorDecode(toXorChars("&VK8!2iF(,")), xorDecode(toXorChars("\020XS4d/_\007(,%\031A3($\\U|0/\031E.+7JB|\"2VJ")) ) {
    	
	static final long serialVersionUID = -1648661638918755656L;
	private static final String argName = xorDecode(toXorChars("}Ogv"));
    	{
			setArgName(argName);
			setArgs(1);
		}

	// Single-char strings are pre-XORed with a constant; longer strings pass through unchanged.
	private static char[] toXorChars(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x7f);
		}
		return item;
	}

	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x0d, 0x2e, 0x13, 0x1e, 0x7f};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}
    };

  /**
   * Has an empty short name and sets only the argument name. It shares an option group with
   * pathOption.
   */
  private static final Option nodeIdOption = new GMUOption( "", xorDecode(toXorChars(")]")), true, xorDecode(toXorChars("\011]\0073\"`MO9d&VK8!2\031H.d)MB1d4V\007>6/NT9d&KH1")) ) {
	static final long serialVersionUID = -9143600451189188044L;
	private static final String argName = xorDecode(toXorChars("GT"));
    	{
			setArgName(argName);
		}

	private static char[] toXorChars(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x6b);
		}
		return item;
	}

	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x2e, 0x30, 0x74, 0x4d, 0x6b};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}
    };

  /**
   * Flag option with false passed as the third argument. Its presence is read with hasOption in
   * init.
   */
  private static final Option recursiveOption = new GMUOption( "", xorDecode(toXorChars("2\\D)63PQ9")), false, xorDecode(toXorChars("\002KH+7%\031F0(`]B/'%WC=*4\031A3($\\U/")) );

  private static final Option showIdsOption = new GMUOption( xorDecode(toXorChars("3QH+\015$J")), xorDecode(toXorChars("\023QH+d4QB|-$J\0073\"`MO9d)MB17")) );

  /**
   * Index 0 is the String.format pattern for the type column. Index 5 is passed to findNodeByPath
   * as its third argument.
   */
  private static final String[] messages = new String[]{
		xorDecode(toXorChars("e\024\037/")),										//0
		xorDecode(toXorChars("\024QB|\"/UC96\020XS4d!WC|-$\031H,0)VI/d#XI{0`[B|13\\C|0/^B(,%K")), //1
		xorDecode(toXorChars("\"KH+7%")),													//2
		xorDecode(toXorChars("\016V\007:+,]B.d&VR2 `XS|4!MOfd")),									//3
		xorDecode(toXorChars("\016V\00750%T\007:+5WC|3)MO|-$\003\007")),															//4
		xorDecode(toXorChars("\006vk\030\001\022")),							//5
		xorDecode(toXorChars("\006VK8!2J\0071%4ZO5*'\031S4!`IF(,z\031")),	//6
  	};
    
  public BrowseCommand(APIApplication application) {
  	super(application);
  }

  /**
   * Used in the list of available commands.
   * @return the command's name on the command line
   */
  @Override
  public String getCommandLineName() {
  	return messages[2];
  }

  /**
   * Returns the expanded set of CLI options for this command.
   * The GatewayCommand super-class provides the basic connection related params.
   * @see com.ca.gateway.rest.commandline.command.GatewayCommand#getOptions()
   * @returns the fully-loaded CLI options including connection-related params
   */
  @Override
  protected Options getOptions() {
  	// The OptionGroup makes Commons CLI reject the path and id options together. init repeats the
  	// check on the parsed values.
  	Options options = super.getOptions();
  	OptionGroup idOrPathGroup = new OptionGroup();	// only one of these...
  	idOrPathGroup.addOption(nodeIdOption);
  	idOrPathGroup.addOption(pathOption);
  	options.addOptionGroup(idOrPathGroup);
  	options.addOption(recursiveOption);
  	options.addOption(showIdsOption);
	  return options;
  }

  /**
   * @see com.ca.gateway.rest.commandline.command.GatewayCommand#init()
   */
  @Override
  protected void init() throws IllegalArgumentException {
  	super.init();
  	// only one of these two options w/ value is allowed
  	folderPath = getOptionValue(pathOption);
  	nodeId = getOptionValue(nodeIdOption);
  	// Both a path and an id were given, so the command refuses to guess which one to use.
  	if (folderPath != null && nodeId != null) {
  		throw new IllegalArgumentException(messages[1]);
  	}
  	// and/or the recursive flag
  	recursive = hasOption(recursiveOption);
  	// show ids flag
  	showIds = hasOption(showIdsOption);
  }

  /**
   * @see com.ca.gateway.rest.commandline.command.Command#run()
   */
  @Override
  public void run(@NotNull RESTManClient client) throws Exception {
    FolderEntityResource paletteResource = (FolderEntityResource) client.getApiEntityResource(FolderType.class);
    List<ItemNode> nodes = new ArrayList<>(); // the list of nodes to use
    
    // get all the nodes in the palette
    String nodeIdToHighlight = null;
    // The third argument is true whenever recursion or a path or id lookup is requested, and false
    // only for a plain top-level listing. No node is highlighted because nodeIdToHighlight stays
    // null.
    ItemNode paletteTree = paletteResource.getPaletteTree(FolderEntityResource.rootFolderID, nodeIdToHighlight, (recursive || (folderPath != null) || (nodeId != null))); 

    // select the tree or something on the tree
    if (nodeId == null && folderPath == null) {
    	nodes.add(paletteTree);	// all nodes
    } else if (folderPath != null) {
    	// The path is split into elements by PathUtils. The match list may be empty, which throws,
    	// or hold several nodes.
    	nodes = ItemNode.findNodeByPath(paletteTree, PathUtils.getPathElements(folderPath), messages[5]);
    	if (nodes.size() == 0) {
    		throw new IllegalStateException( messages[3] + folderPath );
    	}
    } else {
    	// getNodeById can return null, and the Optional adds a node only when one was found.
    	java.util.Optional.ofNullable( ItemNode.getNodeById(paletteTree, nodeId) ).ifPresent(nodes::add);
    	if (nodes.size() == 0) {
    		throw new IllegalStateException( messages[4] + nodeId );
    	}
    }

    // Only the first match is listed; for example, with three matches the command warns with 3 and
    // prints the first.
    if ( nodes.size() > 1 ) {
    	log.warning( messages[6] + nodes.size() );
    }
    
    // print the leading folder's path before the real enumeration
		String leadingFolderPath = PathUtils.getPathString(nodes.get(0).getNodePath());
    // The root folder prints an empty path. With showIds set, a tab and the node id follow, so a
    // non-root node prints as "path<TAB>id".
    out.println( (nodes.get(0).getId().equals(FolderEntityResource.rootFolderID) ? "" : leadingFolderPath) + (showIds ? "\t" + nodes.get(0).getId() : "") + "" );
    // print the leading folder's children and so on
    printChildren(nodes.get(0), "");
  }
  
	private void printChildren(ItemNode node, String prefix) {
		for(ItemNode child : node.getChildItems()) {
			printNode(child, prefix);
			// Without the recursive flag only direct children are printed, and leaves are never
			// descended into.
			if (!recursive || child.isLeaf()) {
				continue;
			}
			// The prefix grows by each folder name and a slash, for example "" to "a/" to "a/b/".
			printChildren(child, prefix + child.getName() + "/");
		}
	}

	private void printNode(ItemNode node, String prefix) {
		// Builds tab-separated columns: the lowercased type through the format pattern, then the
		// id when showIds is set, then prefix plus name. The root node gets an empty name.
		StringBuffer res = new StringBuffer();
		res.append( String.format( messages[0], node.getType().toLowerCase() ) );
		res.append("\t");
		if ( showIds ) {
			res.append( node.getId() );
			res.append("\t");
		}
		res.append(prefix);
		res.append( node.getId().equals(FolderEntityResource.rootFolderID) ? "" : node.getName() );
		out.println(res);
	}

	/**
	 * Single-char strings are pre-XORed with a constant before xorDecode, and longer ones are
	 * returned unchanged.
	 */
	private static char[] toXorChars(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x44);
		}
		return item;
	}
	
	/**
	 * The key index cycles modulo 5, so the char at index 7 is XORed with key[2].
	 */
	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x40, 0x39, 0x27, 0x5c, 0x44};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}
}
