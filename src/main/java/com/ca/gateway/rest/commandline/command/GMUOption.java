package com.ca.gateway.rest.commandline.command;

import org.apache.commons.cli.Option;

public class GMUOption extends Option {

    static final long serialVersionUID = -3251630396298217416L;

    /**
     * Creates an Option without a short name that does not take an argument.
     *
     * @param opt the long representation of the option
     * @param description describes the function of the option
     */
    public GMUOption(String opt, String description)
    {
        this(null, opt, false, description);
    }

    /**
     * Creates an Option using the specified parameters.
     *
     * @param opt short representation of the option
     * @param longOpt the long representation of the option
     * @param hasArg specifies whether the Option takes an argument or not
     * @param description describes the function of the option
     *
     * @throws IllegalArgumentException if there are any non valid Option
     *                                  characters in <code>opt</code>.
     */
    public GMUOption(String opt, String longOpt, boolean hasArg, String description)
    {
        super("".equals(opt) ? null : opt, longOpt, hasArg, description);
    }
    
}
