/*
 * Declares a final class with no fields or methods, so it holds no state.
 */
package com.selvenex.crosscursor.Fragment.Agent;

public final class FraAgentChatBackport {
}
