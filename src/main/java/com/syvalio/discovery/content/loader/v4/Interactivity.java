/*
 * Base interaction: type selects its parser, and value is read by IncrementContentStateParser.
 */
package com.syvalio.discovery.content.loader.v4;

public class Interactivity {
    public String type;
    public int value;
}
