package com.ca.gateway.rest.commandline.command;

interface Transformer<R, P1> {
    /**
     * Applies the method to transform the parameters.
     *
     * @param obj The object to transform.
     * @return The result of the transformation.
     */
    R call(P1 obj);
}
