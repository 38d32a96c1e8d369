/* Replacement for AgentWeb 4.0's DefaultWebClient (see AgentWeb.java): only the enum this app names. */
package com.just.agentweb;

public class DefaultWebClient {

    public enum OpenOtherPageWays {
        DERECT
    }
}
